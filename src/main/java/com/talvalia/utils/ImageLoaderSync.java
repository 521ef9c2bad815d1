/*
 * Wraps the Universal Image Loader singleton behind a lazily created single instance, passing each
 * URI through Utils.getImgUrl before display and catching OutOfMemoryError and
 * IllegalStateException so neither reaches the caller.
 */
package com.talvalia.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoaderSync {
 
	private static ImageLoaderSync instance;
	
	/**
	 * Static but assigned only in the private constructor, so it is set once getInstance has first
	 * run.
	 */
	private static ImageLoader imageLoader;
	
	private ImageLoaderSync(){
		imageLoader = ImageLoader.getInstance();
	}
	
	public static ImageLoaderSync getInstance(){
		if(instance == null){
			instance = new ImageLoaderSync();
		}
		return instance;
	}
	
	public void displayImage(String uri, ImageView imageView,DisplayImageOptions options){
		try{
		try{
			imageLoader.displayImage(Utils.getImgUrl(uri), imageView,options);
		}catch(OutOfMemoryError e){
			Trace.d("OutOfMemoryError e:"+e.getMessage());
		}
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
	}
	
	public void displayImage(String uri, ImageView imageView){
		try{
		try{
			imageLoader.displayImage(Utils.getImgUrl(uri), imageView);
		}catch(OutOfMemoryError e){
			// Unlike the overload above, this one requests garbage collection instead of logging.
			System.gc();
		}
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
	}
	
}
