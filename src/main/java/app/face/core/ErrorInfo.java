/*
 * Pairs a numeric result code with a Chinese message that getMessage chooses. The constructors
 * call getMessage once, so the message is fixed at construction and is not recomputed if the
 * public code field changes later. Most codes map to a fixed text; 1002 appends the supplied data
 * to a label, and 1003 uses the data as the whole message.
 */
package app.face.core;

import java.util.Locale;

public final class ErrorInfo {

      public int code;

      public String message;

      /**
       * Passes an empty string as data, so code 1003 gives an empty message and 1002 gives a label
       * with nothing after it.
       */
      public ErrorInfo(int code) {
            this.code = code;
            this.message = getMessage(code, "");
      }

      public ErrorInfo(int code, String data) {
            this.code = code;
            this.message = getMessage(code, data);
      }

      public int getCode() {
            return code;
      }

      public String getMessage() {
            return this.message;
      }

      @Override
      public String toString() {

            // Prints the message, then the code in parentheses, e.g. code 3 gives its no-face text
            // followed by (3); the default locale formats the number.
            return String.format(Locale.getDefault(), "%s(%d)", this.message, this.code);
      }

      /**
       * Codes not listed, such as 1001 or 6, fall to the default unknown-error text. A null data
       * gives a null message for 1003 and a label ending in null for 1002.
       */
      public final String getMessage(int code, String data) {
            String des = null;
            switch (code) {
                  case 1:
                        des = "疑似非活体";
                        break;
                  case 2:
                        des = "检测到多张人脸";
                        break;
                  case 3:
                        des = "未检测到人脸";
                        break;
                  case 4:
                        des = "图片解码失败";
                        break;
                  case 5:
                        des = "图片质量过低";
                        break;
                  case 9:
                        des = "系统异常";
                        break;
                  case 1002:
                        des = "参数缺失:" + data;
                        break;
                  case 1003:
                        des = data;
                        break;
                  case 1009:
                        des = "引擎忙.";
                        break;
                  case 1010:
                        des = "已取消.";
                        break;
                  case 1014:
                        des = "SDK校验失败";
                        break;
                  case 1015:
                        des = "检测失败";
                        break;
                  case 1016:
                        des = "检测超时.";
                        break;
                  case 1017:
                        des = "长时间未检测到有效数据";
                        break;
                  case 1018:
                        des = "评分过低，请重试";
                        break;
                  case 1102:
                        des = "未准备好，需要先调用相应的prepare方法.";
                        break;
                  case 500208:
                        des = "人脸像素数低";
                        break;
                  case 500211:
                        des = "侧脸或俯仰头";
                        break;
                  case 500212:
                        des = "图像过暗";
                        break;
                  case 500213:
                        des = "图像过亮";
                        break;
                  case 500214:
                        des = "人脸姿态不合法";
                        break;
                  case 500221:
                        des = "人脸不完整";
                        break;
                  case 500222:
                        des = "图像过暗或过亮";
                        break;
                  case 500223:
                        des = "图像模糊";
                        break;
                  default:
                        des = "未知错误.";
            }
            return des;
      }
}
