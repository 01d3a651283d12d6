/*
 * Stand-in for the Tillusory beauty SDK's face-distortion choices cn.tillusory.sdk.bean
 * .TiDistortionEnum (not served); the values the app uses.
 */
package cn.tillusory.sdk.bean;

public enum TiDistortionEnum {
    NO_DISTORTION,
    ET_DISTORTION,
    PEAR_FACE_DISTORTION,
    SLIM_FACE_DISTORTION,
    SQUARE_FACE_DISTORTION
}
