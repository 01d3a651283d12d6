/*
 * Stand-in for the Tillusory beauty SDK's input rotation cn.tillusory.sdk.bean.TiRotation (not
 * served); the value the app uses.
 */
package cn.tillusory.sdk.bean;

public enum TiRotation {
    CLOCKWISE_ROTATION_0
}
