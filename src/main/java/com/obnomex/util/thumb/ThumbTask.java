/*
 * Background job that fetches, loads or refreshes one thumbnail for a ThumbManager and then
 * reports back through the same Runnable. Download fetches the URL, shrinks the image to fit
 * maxThumbSize and stores it in a cache file. Load reads a stored thumbnail and falls back to
 * download if that throws. Update refetches and overwrites the existing file. The first run does
 * the work and hands the task to manager.postResult with status 0 or a negative code. Any later
 * run passes a successful result to the weakly held listener.
 */
package com.obnomex.util.thumb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

final class ThumbTask implements Runnable {

	ThumbManager manager;
	
	/**
	 * Values for state. The first constructor sets OP_DOWNLOAD, and the second sets OP_UPDATE or
	 * OP_LOAD depending on update.
	 */
	final int OP_DOWNLOAD=0;
	final int OP_LOAD=1;
	final int OP_UPDATE=2;
	
	
	int state=0;
	
	String tag;	
	WeakReference<ThumbListener> listener;
	ThumbRequest request;
	/**
	 * 0 means success. Codes set in this class are -1 no network, -2 failure after at least 5 s,
	 * -3 decode error, -4 download larger than maxDownloadSize, -5 malformed URL and -100 other
	 * failure.
	 */
	int status=0;
	/**
	 * True only until the first run, which lets run tell the work pass from the result pass.
	 */
	boolean started=true;
	
	public ThumbTask(ThumbManager manager, ThumbRequest urlRequest, ThumbListener uil){
		this.manager=manager;
		state=OP_DOWNLOAD;
		this.request=urlRequest;
		tag=this.request.getTag();
		listener=new WeakReference<ThumbListener>(uil);
	}
	
	public ThumbTask(ThumbManager manager, ThumbRequest thumbRequest, boolean update, ThumbListener uil){
		this.manager=manager;
		if(update)
			state=OP_UPDATE;
		else
			state=OP_LOAD;
		this.request=thumbRequest;
		tag=this.request.getTag();
		listener=new WeakReference<ThumbListener>(uil);
	}	
	
	private void execute(){
		
		switch(state){
			
			case OP_DOWNLOAD:	{
				if(ThumbManager.debug) Log.i("Thumbs","ThumbTask("+request.hashCode()+").doInBackground > OP_DOWNLOAD");
				
				// If the free cache room is smaller than one thumbnail's worth, the manager is
				// asked to trim by ten thumbnails' worth. Example: a max of 1000, a size of 950
				// and maxThumbSize 100 give 50 < 100, so trimCache(1000).
				if ((manager.maxCacheSize-manager.cacheSize)<manager.maxThumbSize){
					manager.trimCache(manager.maxThumbSize*10);
				}
				
				byte[] rawData = download();
				
				if (rawData == null) {
					reportError(status);
				} else {
					Bitmap bm=null;
					try{
						
						boolean scaled=false;
						// get original image dimensions
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true; //only get info about the picture
						BitmapFactory.decodeByteArray(rawData, 0, rawData.length, options); 
						// Memory needed as an ARGB_8888 bitmap. For example, 2000x1500 gives
						// 12,000,000 bytes.
						int originalBytes=options.outWidth*options.outHeight*4; //(4=ARGB_8888)
						
						// Images over three thumbnails' worth are decoded at half width and
						// height, a quarter of the pixels, before the exact scaling below.
						if (originalBytes>(manager.maxThumbSize*3)){ //very large - pre-scale to save memory
							options = new BitmapFactory.Options();
							options.inSampleSize = 2; //half size
							bm = BitmapFactory.decodeByteArray(rawData, 0, rawData.length, options);
							scaled=true;
							if(ThumbManager.debug) Log.i("Thumbs","ThumbBitmap("+request.hashCode()+")["+options.outWidth+"x"+options.outHeight+"] pre-scaled to ["+bm.getWidth()+"x"+bm.getHeight()+"]");
						} else {
							bm=BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
						}
						
						int bmw = bm.getWidth();
						int bmh = bm.getHeight();
						
						// If the result is still above maxThumbSize, scaleDimensions fits it at 4
						// bytes per pixel, and the full-size bitmap is recycled.
						if (bmw * bmh * 4 > manager.maxThumbSize) {
							Point newDimensions = ThumbManager.scaleDimensions(bmw, bmh, 4, manager.maxThumbSize);
							Bitmap bmScaled = Bitmap.createScaledBitmap(bm, newDimensions.x, newDimensions.y, true);
							bm.recycle();
							bm = null;
							bm = bmScaled;
							if(ThumbManager.debug) Log.i("Thumbs","ThumbBitmap("+request.hashCode()+")["+bmw+"x"+bmh+"] scaled to ["+newDimensions.x+"x"+newDimensions.y+"]");
							scaled = true;
							rawData=null;
						}
						
						//if thumb was scaled must recompress with new dimensions
						if (scaled) {
							ByteArrayOutputStream scaledOutStream = new ByteArrayOutputStream();
							bm.compress(Bitmap.CompressFormat.JPEG, 100, scaledOutStream);
							rawData = scaledOutStream.toByteArray();
							System.gc();
						}
					} catch (Exception e) {
						if (ThumbManager.debug) Log.e("Thumbs","ThumbTask("+request.hashCode()+").doInBackground > OP_DOWNLOAD DECODE_ERROR",e);
						reportError(-3);
						// break leaves the switch once the error has been posted, skipping the
						// store.
						break;
					}

					//store it
					File file = manager.getCacheFile(request.getUrl());
					// The size is counted and the thumb registered only when store reports
					// success.
					boolean persisted=request.store(file, rawData,bm, tag);
					if(persisted){
						manager.increaseCacheSize(request.getSize());
						manager.registerThumb(request);
						finish();
					} else reportError(-100);
				}
			}
			break;
			
			case OP_LOAD:{
				if(ThumbManager.debug) Log.i("Thumbs", "ThumbTask("+request.hashCode()+").doInBackground > OP_LOAD: "+request.getTag());
				
				try{
					manager.trimCache(request.getRequiredSize());
					
					//load the bitmap and get it from ThumbRequest
					request.load();
					Bitmap bm = request.getBitmap();
					
					if(request.setBitmap(bm)){
						manager.increaseCacheSize(request.getSize());
						finish();
					}
					
				}catch(Throwable error){
					if(ThumbManager.debug) Log.e("Thumbs", "ThumbTask("+request.hashCode()+").doInBackground > OP_LOAD error: "+request.getTag(), error);
					
					//delete file, redownload
					File file = request.getFile();
					if(file!=null)
						file.delete();
	
					//put state to download
					state = OP_DOWNLOAD;
					//retry
					execute();
				}
			}
			break;			
			
			case OP_UPDATE:{
				if(ThumbManager.debug) Log.i("Thumbs","ThumbTask("+request.hashCode()+").doInBackground > OP_UPDATE");
				byte[] rawData=download();
				if(rawData==null){
					reportError(status);
				} else { //success downloading!
					Bitmap bm=null;
					try{
						bm=BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
					} catch (Exception e){
						if(ThumbManager.debug) Log.e("Thumbs","DECODE_ERROR",e);
						reportError(-3);
						break;
					}
					
					// Writes over the request's existing file rather than a new cache file.
					boolean updated=request.store(request.getFile(),rawData,bm,tag); 
					if(updated){
						manager.registerThumb(request);
						manager.increaseCacheSize(request.getSize());
						manager.trimCache(1);
						finish();
					} else reportError(-100);
				}				
			}
			break;
		}
	}
	
	/**
	 * Status is set before postResult because the later run branches on it.
	 */
	private void reportError(int status2) {
		status=status2;
		manager.postResult(this);
	}

	private void finish() {
		status=0;
		manager.postResult(this);
		
	}

	private byte[] download() {
		// Used to tell a slow failure (-2) from a fast one (-100) when an IOException occurs.
		long startTime = System.currentTimeMillis();
		byte[] rawData = null;
		InputStream is = null;
        try {
            URL url = new URL(request.getUrl());
            byte[] buffer = new byte[50000];
            
            URLConnection ucon = url.openConnection();
            HttpURLConnection httpConn = (HttpURLConnection) ucon;
           
            httpConn.setConnectTimeout(5000); //is in milis
            httpConn.setUseCaches(false);
            httpConn.connect();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            is = httpConn.getInputStream();

            
            int size = 0;
            int data = is.read(buffer);
            while (data > 0) {
                // Stops once the running total would pass maxDownloadSize and returns null with
                // -4. Example: at a limit of 100000, 90000 bytes read plus 20000 more gives
                // 110000, which overflows.
                if ((size + data) > manager.maxDownloadSize) {
                    status = -4; //overflow
                    return rawData;
                }
                baos.write(buffer, 0, data);
                size += data;                               
                
                data = is.read(buffer);
            }
            
            try {
				Thread.sleep(5);
			} catch (Exception ex) {
			}
            
            rawData = baos.toByteArray();
            System.gc();            
            
        } catch (MalformedURLException e) {
            status = -5; //malformed
            if(ThumbManager.debug) e.printStackTrace();
        } catch (IOException e) {
        	if(ThumbManager.debug) e.printStackTrace();
            // An IOException counts as -1 when there is no network. Otherwise it is -2 if 5000 ms
            // or more have passed since the start, and -100 if not.
            if (manager.isNetworkAvailable()) {
                if (System.currentTimeMillis() - startTime >= 5000) {
                    status = -2;
                } else {
                    status = -100;
                }
            } else {
                status = -1;
            }
        } catch (Throwable e) {
            status = -100;
            if(ThumbManager.debug) e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }            
        }
        return rawData;
	}
	
	@Override
	public final void run() {
		// The work pass is taken only once. Exceptions from execute are swallowed here after
		// optional logging.
		if (started){
			started=false;
			
			try {
				execute();				
			}catch (Throwable e){
				if(ThumbManager.debug) Log.e("Thumbs","ThumbTask("+request.hashCode()+").doInBackground Error",e);
			}
		}
		else if (status<0){
			if(ThumbManager.debug) Log.e("Thumbs","ThumbTask("+request.hashCode()+") >> fireError( "+status+" ) for url="+request.getUrl()+"; tag="+tag);
			if(listener.get()!=null)
				listener.get();
		}
		else {
			// Success branch: the request is handed to the listener if it is still reachable, even
			// when its bitmap is null.
			if(ThumbManager.debug && request.getBitmap() == null )
				Log.e("Thumbs","ThumbTask("+request.hashCode()+").mListener.thumbAvailable( NULL bitmap )");
			if(listener.get()!=null)
				listener.get().onThumbLoaded(request);
		}
	}
}
