/*
 * Maps a camera preview format and an encoder color format to a converter class through a fixed
 * table. VideoHardEncoder takes the distinct color formats to pick one its encoder supports, then
 * asks for a converter for its preview format and that color format. Every row takes NV21 or YV12
 * input. Planar targets get I420 converters and semi-planar targets get NV12 converters.
 */
package com.obvilix.robot.video.codec.avc;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import com.obvilix.robot.video.comm.log;

import java.util.ArrayList;
import java.util.List;

public class YUVConverter {
	
	private static final String TAG = "YUVConverter";

	/**
	 * Row order matters: lookups take the first match, and the color-format list keeps first-seen
	 * order.
	 */
	private static ConvertItem[] sConvertItems = {
			new ConvertItem(ImageFormat.NV21,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,Nv21ToI420.class),
			new ConvertItem(ImageFormat.NV21,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,Nv21ToI420.class),
			new ConvertItem(ImageFormat.NV21,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,Nv21ToNv12.class),
			new ConvertItem(ImageFormat.NV21,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,Nv21ToNv12.class),
			new ConvertItem(ImageFormat.NV21,MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,Nv21ToNv12.class),
			
			
			new ConvertItem(ImageFormat.YV12,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,Yv12ToI420.class),
			new ConvertItem(ImageFormat.YV12,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,Yv12ToI420.class),
			new ConvertItem(ImageFormat.YV12,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,Yv12ToNv12.class),
			new ConvertItem(ImageFormat.YV12,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,Yv12ToNv12.class),
			new ConvertItem(ImageFormat.YV12,MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,Yv12ToNv12.class),
		
	};
	
	/**
	 * Returns the distinct preview formats in table order: NV21, then YV12.
	 */
	public static List<Integer> getSupportConvertPreviewFormats(){
		List<Integer> reFormats = new ArrayList<Integer>();
		for (ConvertItem convertItem : sConvertItems) {
			if(!reFormats.contains(convertItem.previewFormat)){
				reFormats.add(convertItem.previewFormat);
			}
		}
		return reFormats;
	}
	
	/**
	 * Distinct color formats, in table order.
	 */
	public static List<Integer> getSupportConvertColorFormats(){
		List<Integer> reFormats = new ArrayList<Integer>();
		for (ConvertItem convertItem : sConvertItems) {
			if(!reFormats.contains(convertItem.colorFormat)){
				log.d(TAG, "SupportConvertColorFormat: " + convertItem.colorFormat 
						+", " + MediaCodecUtils.getColorFormatString(convertItem.colorFormat));
				reFormats.add(convertItem.colorFormat);
			}
		}
		return reFormats;
	}
	
	/**
	 * Each call returns a new instance built through the class's accessible no-argument
	 * constructor. If that fails the scan goes on, and since no pair repeats in the table, that
	 * ends in null.
	 */
	public static IYUVConverter getYUVConverter(Integer previewFormat, Integer colorFormat){
		for(int i = 0; i < sConvertItems.length;i++){
			ConvertItem convertItem = sConvertItems[i];
			// Values are compared with equals rather than ==, so boxed Integers from different
			// sources still match.
			if(convertItem.previewFormat.equals(previewFormat) && convertItem.colorFormat.equals(colorFormat)){
				Class<? extends IYUVConverter> clazz = convertItem.converter;
				try {
					log.d(TAG, "Found YUVConverter:"+clazz.toString());
					return clazz.newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					log.e(TAG, clazz.toString()+",IYUVConverter not implemented");
					continue;
				}
			}
		}
		log.e(TAG, "Not found YUVConverter");
		return null;
	}
	
	public static boolean isSameFormat(Integer previewFormat, Integer colorFormat){
		// Returns false for every pair, so VideoHardEncoder.encode always runs the converter when
		// it has one.
		return false;
	}
	
	/**
	 * One table row. Its fields are set only by the constructor.
	 */
	private static class ConvertItem{
		
		public ConvertItem(Integer previewFormat, Integer colorFormat,
				Class<? extends IYUVConverter> converter) {
			super();
			this.previewFormat = previewFormat;
			this.colorFormat = colorFormat;
			this.converter = converter;
		}
		
		public Integer previewFormat;
		public Integer colorFormat;
		public Class<? extends IYUVConverter> converter;
	}
	
	
}
