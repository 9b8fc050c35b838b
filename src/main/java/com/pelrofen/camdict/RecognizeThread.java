/*
 * Runs OCR jobs one at a time on its own looper thread and returns each result by filling a
 * caller-supplied Message and sending it to that message's target. Each recognize overload refuses
 * a new job while the last one is running; otherwise it drops the last job if it is still queued,
 * posts a new Run and remembers it, so no more than one job waits. Run picks the engine call from
 * the inputs that are set: a file path or raw frame data, with sentinel values of ex choosing
 * point, region or centre recognition. Jobs also raise usage counters on CamDictApplication.
 */
package com.pelrofen.camdict;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.bcr.BCREngine;
import com.android.bcr.OCRDICT_RECOG_INFO;
import com.pelrofen.util.AppUtil;

public class RecognizeThread extends HandlerThread {
	public static int CURRENT_TASK_ID = 0;
	private static final int REGIONRECOG = 1000;
	Handler mHandler;
	Run mOldRun;
	Context mContext; 
	/**
	 * start() must come before getLooper(), which waits until the thread has prepared its looper;
	 * the handler then queues work onto this thread.
	 */
	public RecognizeThread(){
		super("Regconize");
		start();
		mHandler = new Handler(getLooper());
	}
	
	/**
	 * Only with a context can a job start engine setup when no engine exists; the context has to
	 * be the CamDictApplication, as run casts it to that.
	 */
	public RecognizeThread(Context c){
		super("Regconize");
		start();
		mHandler = new Handler(getLooper());
		mContext = c;
	}
	
	/**
	 * Queues arbitrary work behind any recognition jobs, so it runs in order with them on this
	 * thread.
	 */
	public void post(Runnable r){
		mHandler.post(r);
	}
	/**
	 * Returns false without queuing while the previous job is mid-run. Otherwise a previous job
	 * that has not started is removed, so the newer request replaces it, and true is returned.
	 */
	public boolean recognize(Message msg){
		if(mOldRun != null){
			if(mOldRun.running)
				return false;
		}
		
		mHandler.removeCallbacks(mOldRun);
		Run r = new Run(msg);
		mHandler.post(r);
		mOldRun = r;
		
		return true;
	}
	/**
	 * Centre-word recognition on a raw w by h frame; Run marks this mode with ex = -2.
	 */
	public boolean recognize(byte[] data, int w, int h, Message msg){
		if(mOldRun != null){
			if(mOldRun.running)
				return false;
		}
		
		mHandler.removeCallbacks(mOldRun);
		Run r = new Run(data, w, h, msg);
		mHandler.post(r);
		mOldRun = r;
		
		return true;
	}
	
	
	/**
	 * Region recognition on a raw frame from (x, y) to (ex, ey); ex must not be -1 or -2, which
	 * select the other frame modes.
	 */
	public boolean recognize(byte[] data, int w, int h, int x, int y, int ex, int ey, Message msg){
		if(mOldRun != null){
			if(mOldRun.running)
				return false;
		}
		
		mHandler.removeCallbacks(mOldRun);
		Run r = new Run(data, w, h, x, y, ex, ey, msg);
		mHandler.post(r);
		mOldRun = r;
		
		return true;
	}
	
	
	/**
	 * Recognition of the word at point (x, y) in a raw frame; Run marks this mode with ex = -1.
	 */
	public boolean recognize(byte[] data, int w, int h, int x, int y, Message msg){
		if(mOldRun != null){
			if(mOldRun.running)
				return false;
		}
		
		mHandler.removeCallbacks(mOldRun);
		Run r = new Run(data, w, h, x, y, msg);
		mHandler.post(r);
		mOldRun = r;
		
		return true;
	}
	
	/**
	 * Recognition of the word at (x, y) in an image file read with the given rotation.
	 */
	public boolean recognize(String path, int x, int y, int rotation, Message msg){
		if(mOldRun != null){
			if(mOldRun.running)
				return false;
		}
		
		mHandler.removeCallbacks(mOldRun);
		Run r = new Run(path, x, y, rotation, msg);
		mHandler.post(r);
		mOldRun = r;
		
		return true;
	}
	
	/**
	 * Region recognition in an image file; an ex of -1 would be taken as the point mode instead.
	 */
	public boolean recognize(String path, int x, int y, int ex, int ey, int rotation, Message msg){
		if(mOldRun != null){
			if(mOldRun.running)
				return false;
		}
		
		mHandler.removeCallbacks(mOldRun);
		Run r = new Run(path, x, y, ex, ey, rotation, msg);
		mHandler.post(r);
		
		mOldRun = r;
		return true;
	}
	/**
	 * With isSingleLine false, msg.obj becomes the selected lines' text as a String rather than a
	 * recognition info object; a null isSingleLine throws when the Run constructor unboxes it.
	 */
	public boolean recognize(String path, Boolean isSingleLine, int x, int y, int ex, int ey, int rotation, Message msg){
		if(mOldRun != null){
			if(mOldRun.running)
				return false;
		}
		
		mHandler.removeCallbacks(mOldRun);
		Run r = new Run(path, isSingleLine, x, y, ex, ey, rotation, msg);
		mHandler.post(r);
		
		mOldRun = r;
		return true;
	}
	
	/**
	 * One job's inputs; running is true while run() executes, and recognize reads it to refuse
	 * overlapping jobs.
	 */
	class Run implements Runnable{
		

		Message msg;
		/**
		 * data and path stay null unless a constructor sets them; which one is non-null picks the
		 * frame or file branch in run.
		 */
		byte[] data = null;
		int w,h;
		String path = null;
		int px,py,ex,ey,rotation;
		boolean running = false;
		/**
		 * Defaults to true, so each constructor other than the one taking isSingleLine leads to
		 * word recognition for a file region.
		 */
		boolean isSingleLine = true;
		

		/**
		 * With neither data nor path set, run asks the engine for the focused word.
		 */
		public Run(Message msg){
			this.msg = msg;
		}
		
		public Run(byte[] data, int w, int h, Message msg){
			this.data = data;
			this.msg = msg;
			this.w = w;
			this.h = h;
			// The centre branch does not read px and py; ex = -2 alone selects it.
			px = py = -1;
			ex = -2;

		}
		
		public Run(byte[] data, int w, int h, int x, int y, Message msg){
			this.data = data;
			this.msg = msg;
			this.w = w;
			this.h = h;
			px = x;
			py = y;
			// ex = -1 selects point recognition at (px, py).
			ex = -1;
		}
		
		public Run(String path, int x, int y, int ex, int ey,  int rotation, Message msg){
			this.path = path;
			this.msg = msg;
			px = x;
			py = y;
			this.ex = ex;
			this.ey = ey;
			this.rotation = rotation;
		}
		public Run(String path, int x, int y, int rotation, Message msg){
			this.path = path;
			this.msg = msg;
			px = x;
			py = y;
			ex = -1;
			this.rotation = rotation;
		}
		public Run(String path, Boolean isSingleLine, int x, int y, int ex, int ey,  int rotation, Message msg){
			this.isSingleLine = isSingleLine;
			this.path = path;
			this.msg = msg;
			px = x;
			py = y;
			this.ex = ex;
			this.ey = ey;
			this.rotation = rotation;
		}
		
		public Run(byte[] data, int w, int h, int x, int y, int ex, int ey, Message msg){
			this.data = data;
			this.msg = msg;
			this.w = w;
			this.h = h;
			px = x;
			py = y;
			this.ex = ex;
			this.ey = ey;
		}
		
		public void run() {
			running = true;
			long stime = System.currentTimeMillis();
			BCREngine bcr = BCREngine.getInstance();
			
			// Without an engine the job asks the application to set one up and ends without
			// sending msg, so the caller gets no reply for this request.
			if(bcr == null)
			{	
				if(mContext != null)
				{
					((CamDictApplication)mContext).initBCREngine();

				}
				running = false;
				return;
			}
			
			if(path != null){
				// For files, any ex other than -1 means a region from (px, py) to (ex, ey).
				if(ex != -1){
					if(isSingleLine){
						OCRDICT_RECOG_INFO info = bcr.recognizeImageWord(path, px, py, ex, ey, rotation);
						CamDictApplication.Count_Photo_Sentence_Recog ++;
						msg.obj = info;
					}
					else{
						String info  = bcr.GetSelectedLineStrings(path, rotation, px, py, ex, ey);
						msg.obj = info;
						
					}
				}
				else
				{
					OCRDICT_RECOG_INFO info = bcr.recognizeImageWord(path, px, py, rotation);
					CamDictApplication.Count_Photo_Click_Recog ++;
					AppUtil.LOGD("", "point(x,y)" + px + "," + py);
					AppUtil.LOGD("","box(l,t,w,h)" + info.left + "," + info.top + "\t" + info.width + "," + info.height);
					msg.obj = info;
				}
				
			}else{
				if(data != null){
					// For frames, ex of -2 means the centre word with only its text sent, -1 means
					// the word at a point, and any other value a region.
					if(-2  == ex)
					{
						OCRDICT_RECOG_INFO info = bcr.recognizeImageWord(data, this.w, this.h);
						msg.obj = info.text;
						
						CamDictApplication.Count_Preview_Middle_Recog ++;
					}else if(-1 == ex)
					{
						OCRDICT_RECOG_INFO info = bcr.recognizeImageWordFromPoint(data, this.w, this.h, px, py, 0);
						msg.obj = info;
						
						CamDictApplication.Count_Preview_Click_Recog ++;
					}
					else{
						OCRDICT_RECOG_INFO info = bcr.recognizeImageWord(data, w, h, px, py, ex, ey);
						msg.obj = info;
						CamDictApplication.Count_Preview_Sentence_Recog ++;
					}
				}else{
					msg.obj = bcr.recognizeFocusedWord();
					AppUtil.LOGD("RecogThread", "preview Callback: Exception " + (msg == null) +" bcr being null is  "+(bcr != null ?false:true));
				}
			}
			
			stime = System.currentTimeMillis() - stime;
			// Jobs over one second are logged and, for frame input, the frame is saved with its
			// whole seconds in the name, e.g. 2300 ms gives ".long-2".
			if(stime > 1000 ){
				
				AppUtil.LOGD("", "recog " + stime);
				
				if(data != null){
					Util.saveData(data, ".long-" + stime/1000);
				}
			}
			// The target handler has to know which overload was called, since obj may be an info
			// object, its text or a line string.
			msg.sendToTarget();
			
			// Cleared only after the send, so a recognize call that arrives during the send still
			// returns false.
			running = false;
		}
		
	}
}
