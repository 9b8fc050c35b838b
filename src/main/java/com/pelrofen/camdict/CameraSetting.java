/*
 * Chooses camera preview and picture sizes. The one-argument overloads overwrite the given size
 * with fixed values picked by the device model string and leave it unchanged for any other model.
 * The other overloads parse a comma-separated list of "WxH" entries and write the chosen entry
 * into the size they were given. Each overload returns that same object, so callers get their
 * argument back changed rather than a new size.
 */
package com.pelrofen.camdict;

import android.hardware.Camera;
import android.os.Build;

public class CameraSetting {
	
	/**
	 * Models not matched below keep whatever values the caller passed in.
	 */
	public static Camera.Size getPreferPreviewSize(Camera.Size defSize)
	{
		String model = Build.MODEL;
		Util.LOGI("CameraSetting", model);
		if("A6388".equals(model)||"HTC Magic".equals(model)||"HTC Dream".equals(model)||"HTC Hero".equals(model))
		{
			defSize.width = 480;
			defSize.height = 320;
		}else if("A8188".equals(model)){
			defSize.width = 800;
			defSize.height = 480;
		}else if("A3380".equals(model)){
			defSize.width = 320;
			defSize.height = 240;
		}
		
		return defSize;
	}
	
	/**
	 * A null list returns null even when a default is given. A null defPreviewSize still runs the
	 * scan but nothing is written and null is returned.
	 */
	public static Camera.Size getPreferPreviewSize(String previewSize,double ratio,int height,Camera.Size defPreviewSize) {
		Util.LOGD("Util", "PreviewSize  "+previewSize+"\n" + "ratio "+ratio+"\t"+"height"+height);
		Camera.Size preferSize = defPreviewSize;
		if( previewSize == null)
			preferSize = null;
		else{
			// Entries whose width/height ratio is more than 0.05 from the target are skipped. With
			// ratio 1.5, 480x320 (1.5) qualifies but 640x480 (1.333) does not.
			double ratio_distance = 0.05;

			double absolute_distance = Double.MAX_VALUE;
			String[] previewSizes = previewSize.split(",");
			try {
				for (String ps : previewSizes) {
					String[] sizes = ps.split("x");
					int w = Integer.valueOf(sizes[0]);
					int h = Integer.valueOf(sizes[1]);
					double the_ratio = (double)w/(double)h;
					if( Math.abs(the_ratio-ratio)>ratio_distance )
						continue;
					// Strict less-than keeps the earliest entry on a tie. For target 300, heights
					// 320 and 280 are both 20 away, so 320 stays.
					if(Math.abs(h-height)<absolute_distance){
						if( preferSize!=null ){
							preferSize.width = w;
							preferSize.height = h;
						}
						absolute_distance = Math.abs(h-height);
					}
				}
			} catch (NumberFormatException e) {
				// A malformed number ends the scan, but the best match found before it is still
				// kept.
				e.printStackTrace();
			}
			if( preferSize!=null )
				Util.LOGD("Util", preferSize.width +","+ preferSize.height);
		}
		return preferSize;
	}
	
	public static Camera.Size getPreferPictureSize(Camera.Size defSize)
	{
		String model = Build.MODEL;
		if("HTC Magic".equals(model) || "HTC Dream".equals(model) || "HTC Tattoo".equals(model))
		{
			defSize.width = 2048;
			defSize.height = 1536;
		}else if("A6388".equals(model)){
			defSize.width = 2592;
			defSize.height = 1552;
		}else if("A8188".equals(model)){
			defSize.width = 2592;
			defSize.height = 1552;
		}else if("A3380".equals(model)){
			defSize.width = 2048;
			defSize.height = 1536;
		}
		return defSize;
	}

	/**
	 * A null defSize returns null, and a null list falls back to the model-based overload.
	 */
	public static Camera.Size getPreferPictureSize(Camera.Size defSize, String pictureSize)
	{
		Util.LOGD("Util","PictureSize: default("+(defSize==null ? null : defSize.width+","+defSize.height)+")\n"+pictureSize);
		Camera.Size preferSize = defSize;
		if( defSize==null ){
			preferSize = null;
		}else{
			if(pictureSize != null){
				// 3000 is the width cap: an ascending list accepts widths below it, and a
				// descending list also accepts a width equal to it.
				int preferWidth =3000;
				Size prefer = null;
				boolean check = true;
				boolean ascending =true;
				String[] pictureSizes = pictureSize.split(",");
				for(String ps:pictureSizes)
				{
					String[] sizes = ps.split("x");
					Size candidate = new Size(Integer.valueOf(sizes[0]), Integer.valueOf(sizes[1]));
					
					// the first entry decides whether the list is ascending
					if(check)
					{
						check =false;
						// If the first entry is at least as wide as the default, the list is read
						// as descending. For a default of 2048 and "2592x1944,2048x1536",
						// 2592x1944 is the first width at or under 3000 and is taken at once.
						ascending = (candidate.width>=defSize.width)?false:true;
					}
					
					if(ascending)
					{
						// The ascending branch keeps the last entry under the cap and stops at the
						// first one that reaches it. "640x480,2048x1536,3264x2448" yields
						// 2048x1536.
						if(candidate.width<preferWidth){
							prefer = candidate;
						}else{
							break;
						}	
					}else{
						
						if (candidate.width<=preferWidth) {
							prefer = candidate;
							break;
						}
					}
				}
				// When no entry passed, defSize keeps its incoming values.
				if(prefer!=null)
				{
					preferSize.width  = prefer.width;
					preferSize.height = prefer.height;
				}
				if( preferSize!=null )
					Util.LOGD("Util", preferSize.width +","+ preferSize.height);
			}else{
				preferSize = getPreferPictureSize(preferSize);
			}
		}
		return preferSize;
	}
	
	/**
	 * Width and height pair used while scanning picture sizes. contains is true when this size is
	 * at least as large as s in both dimensions.
	 */
	final static class Size {
		int width;
		int height;
		public Size(int w,int h)
		{
			width = w;
			height =h;
		}
		public boolean contains(Size s) {
			return width>=s.width && height>=s.height;
		}
	}
}
