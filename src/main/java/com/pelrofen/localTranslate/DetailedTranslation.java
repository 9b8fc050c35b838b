/*
 * Plain data holder that TranslateInterface.translateDetailed fills, one object for each
 * dictionary whose index has the word.
 */
package com.pelrofen.localTranslate;

/**
 * One dictionary's entry for a word: the dictionary id (its directory name), the entry text,
 * whether the dictionary is installed here, and the source language of that dictionary.
 */
public class DetailedTranslation {
	public String dictName;
	public String translation;
	public boolean isInstalled;
	public String fromLang;
}
