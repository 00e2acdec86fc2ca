/*
 * Holds the per-image result passed to FOSSilentEngine.imageDetect: face rectangle, two eye
 * points, a landmark buffer and several scalar fields. Getters and setters work on the fields
 * directly, so array getters hand out the live arrays and array setters store the caller's array
 * without copying.
 */
package com.elvetia.voicenet.engine;

import java.io.Serializable;

/**
 * Every field is a primitive or a primitive array, so default Java serialization covers all of
 * them.
 */
public class FaceInfo implements Serializable {

    /**
     * Preallocated with lengths 4, 2, 2 and 256; nothing checks these lengths, so a setter can
     * swap in an array of any size.
     */
    public float[] face_rect = new float[4];
    public float[] left_eye = new float[2];
    public float[] right_eye = new float[2];
    public short[] land_mark = new short[256];

    public short land_mark_count;
    public short face_status;
    public int collected_image_count;
    public int alive_action;
    public int multi_face;
    public int blur;
    public float brightness;

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public int getBlur() {
        return blur;
    }

    public void setBlur(int blur) {
        this.blur = blur;
    }

    public short getLand_mark_count() {
        return land_mark_count;
    }

    public void setLand_mark_count(short land_mark_count) {
        this.land_mark_count = land_mark_count;
    }

    /**
     * Returns the stored array itself, so writes through it change this FaceInfo.
     */
    public short[] getLand_mark() {
        return land_mark;
    }

    /**
     * Keeps the passed reference, so later changes by the caller show up here, and null is
     * accepted.
     */
    public void setLand_mark(short[] land_mark) {
        this.land_mark = land_mark;
    }

    public short getFace_status() {
        return face_status;
    }

    public void setFace_status(short face_status) {
        this.face_status = face_status;
    }

    public float[] getRight_eye() {
        return right_eye;
    }

    public void setRight_eye(float[] right_eye) {
        this.right_eye = right_eye;
    }

    public float[] getFace_rect() {
        return face_rect;
    }

    public void setFace_rect(float[] face_rect) {
        this.face_rect = face_rect;
    }

    public float[] getLeft_eye() {
        return left_eye;
    }

    public void setLeft_eye(float[] left_eye) {
        this.left_eye = left_eye;
    }

    public int getCollected_image_count() {
        return collected_image_count;
    }

    public void setCollected_image_count(int collected_image_count) {
        this.collected_image_count = collected_image_count;
    }

    public int getAlive_action() {
        return alive_action;
    }

    public void setAlive_action(int alive_action) {
        this.alive_action = alive_action;
    }

    public int getMulti_face() {
        return multi_face;
    }

    public void setMulti_face(int multi_face) {
        this.multi_face = multi_face;
    }
}
