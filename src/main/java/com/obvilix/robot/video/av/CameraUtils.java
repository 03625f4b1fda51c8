/*
 * Static helpers that pick, from a camera's supported sizes and values, the one closest to a
 * request, along with logging helpers that print supported sizes, rates, formats and focus modes
 * and turn preview format constants into names. Both pickers sort the list they are given in place
 * before searching it.
 */
package com.obvilix.robot.video.av;

import android.graphics.ImageFormat;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import com.obvilix.robot.video.comm.log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {
    private static final String TAG = "CameraUtils";

    /**
     * Sorts the caller's list in place, largest area first, and returns null for an empty list.
     */
    public static Size getOptimalSize(List<Size> sizes, int expectedSizeWidth, int expectedSizeHeight) {
        // 按照降序排列
        Collections.sort(sizes, new SizeDescComparator());
        // 如果相机的尺寸中存在一个尺寸满足宽度和高度与期望值相等，则直接返回该尺寸；
        // 如果不存在满足宽度和高度都相等的尺寸，则尝试获取相机某尺寸的宽乘以高的值和期望值相等的尺寸；
        // 如果不存在满足乘积相等的尺寸，则尝试获取相机中存在的一个尺寸满足其宽度或高度与期望值相等；
        // 如果还是不存在，则尝试获取相机中存在一个尺寸的乘积小于期望值，如果存在一个，则可以作为替补方案；
        // 最后，如果第四步的方案不存在，则直接返回列表中的第一个尺寸，此尺寸为排序后最大的尺寸。
        for (Size size : sizes) {
            // First pass: an exact width and height match.
            if (size.width == expectedSizeWidth && size.height == expectedSizeHeight) {
                return size;
            }
        }
        // Second pass: equal area, so a request of 640x480 can match a supported 480x640.
        for (Size size : sizes) {
            if (size.width * size.height == expectedSizeWidth * expectedSizeHeight) {
                return size;
            }
        }
        // Third pass: a matching width or height. A request of 640x360 against {1920x1080,
        // 1280x720, 640x480} returns 640x480 here.
        for (Size size : sizes) {
            if (size.width == expectedSizeWidth || size.height == expectedSizeHeight) {
                return size;
            }
        }
        // Fourth pass: in descending order this is the largest size with a smaller area. A request
        // of 800x600 (area 480000) against {1920x1080, 1280x720, 640x480, 320x240} returns 640x480
        // (area 307200).
        for (Size size : sizes) {
            if (size.width * size.height < expectedSizeWidth * expectedSizeHeight) {
                return size;
            }
        }
        // Reached only when every size is at least as large as the request, giving the largest
        // size, or when the list is empty.
        if (sizes.size() > 0) {
            return sizes.get(0);
        } else {
            return null;
        }
    }

    /**
     * Sorts the list in place in descending order and returns the largest value not above
     * expectedValue, or 0 if every value is above it.
     */
    public static int getOptimalValue(List<Integer> values, int expectedValue) {
        // 按照降序排列
        Collections.sort(values, Collections.reverseOrder());
        // Supported {10, 15, 24, 30} with an expected value of 20 sort to 30, 24, 15, 10 and give
        // 15; an expected value of 5 matches nothing and gives 0.
        for (Integer value : values) {
            if (value <= expectedValue) {
                return value;
            }
        }
        return 0;
    }

    /**
     * 使尺寸以逆序排列，高-〉低
     *
     */
    public static class SizeDescComparator implements Comparator<Size> {// 逆序排列
        /**
         * Compares by area alone, larger first. Because Collections.sort is stable, sizes with
         * equal areas keep the camera's order.
         */
        @Override
        public int compare(Size size1, Size size2) {
            if (size1.width * size1.height == size2.width * size2.height) {
                return 0;
            } else if (size1.width * size1.height <= size2.width * size2.height) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * The mirror of SizeDescComparator, putting the smaller area first.
     */
    public static class SizeAscComparator implements Comparator<Size> {// 顺序排列
        @Override
        public int compare(Size size1, Size size2) {
            if (size1.width * size1.height == size2.width * size2.height) {
                return 0;
            } else if (size1.width * size1.height >= size2.width * size2.height) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    public static void printSizeList(String tips, List<Size> sizes) {
        log.d(TAG, tips);
        for (Size size : sizes) {
            log.d(TAG, size.width + " x " + size.height);
        }
    }

    public static <T> void printValueList(String tips, List<T> values) {
        log.d(TAG, tips);
        for (Object value : values) {
            log.d(TAG, value.toString());
        }
    }

    public static void printSupportFocusModes(Parameters params) {
        log.d(TAG, "Camera SupportFocusModes:");
        List<String> list = params.getSupportedFocusModes();
        for (String mode : list) {
            log.d(TAG, mode);
        }
    }

    public static void printSupportPreviewFormats(Parameters camParams) {
        log.d(TAG, "Camera SupportPreviewFormats:");
        List<Integer> formats = camParams.getSupportedPreviewFormats();
        for (Integer format : formats) {
            log.d(TAG, "format: " + format + ", " + getPreviewFormatString(format));
        }
    }

    /**
     * Used only to build log text; any constant not listed here maps to "ImageFormat error".
     */
    public static String getPreviewFormatString(int format) {
        String value;
        switch (format) {
            case ImageFormat.NV16:
                value = "ImageFormat.NV16";
                break;
            case ImageFormat.NV21:
                value = "ImageFormat.NV21";
                break;
            case ImageFormat.YUY2:
                value = "ImageFormat.YUY2";
                break;
            case ImageFormat.YV12:
                value = "ImageFormat.YV12";
                break;
            case ImageFormat.UNKNOWN:
                value = "ImageFormat.UNKNOWN";
                break;
            case ImageFormat.RGB_565:
                value = "ImageFormat.RGB_565";
                break;
            case ImageFormat.JPEG:
                value = "ImageFormat.JPEG";
                break;
            default:
                value = "ImageFormat error";
                break;
        }
        return value;
    }
}
