/*
 * Result object holding a code, a message and a list of image byte arrays; ElvetiaManager fills it
 * on success and serializes it with Gson.
 */
package com.elvetia.voicenet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FOSCheckResult implements Serializable {
    public int code;
    public String msg;
    public List<byte[]> images;

    public FOSCheckResult(int code, String msg) {
        // Starts with an empty list, so images is non-null unless a caller passes or sets null.
        this.images = new ArrayList<>();
        this.code = code;
        this.msg = msg;
    }

    public FOSCheckResult(int code, String msg,List<byte[]> images) {
        this(code, msg);
        this.images = images;
    }

    public int getCode() {
        return code;
    }


    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<byte[]> getImages() {
        return images;
    }

    public void setImages(List<byte[]> images) {
        this.images = images;
    }
}
