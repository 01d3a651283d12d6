/*
 * Mutable holder for the beauty, filter, voice, effect, caption and background settings, with the
 * starting values that BeautyManager serializes to and from JSON.
 */
package com.lorvefen.tmeme;

import java.util.ArrayList;
import java.util.HashMap;

public class BeautyConfigModel {
    public  int  meibai = 28;//注释：美白程度
    public  int  mopi = 51;//注释：磨皮程度
    public  int  hongrun = 29;//注释：红润程度
    public  int  fennen = 26;//注释：粉嫩程度
    public  int  liangdu = 4;//注释：亮度
    public  int  dayan = 0;//注释：大眼程度
    public  int  shoulian = 35;//注释：瘦脸程度
    public  int  xiaba = 18;//注释：下巴
    public  int  etou = 20;//注释：额头程度
    public  int  shoubi = 12;//注释：瘦鼻程度
    public  int  zuixing = 46;//注释：嘴型
    public  int  meiya = 37;//注释：美牙程度
    public  int  zhailian = 17;//注释：窄脸程度

    public  int  filter = 0;//注释：滤镜id
	/**
	 * Written to JSON under the key filterprogress, not filterNum.
	 */
	public  int  filterNum = 100;//注释：滤镜进度

	public  String  biansheng = "";//注释：变声id

    public  boolean  beautyOpen = true;//注释：是否显示美颜界面

    public  String banubaKey = "";//注释：大牛云端资源包名称
    public  String banubaKeyD = "";//注释：大牛云端资源包名称【下载的名称，有可能加了前缀】
    public  String banubaEffect = "";//注释：大牛云端资源包里使用的特效名称
	/**
	 * Sent as the banuba key only when it is neither null nor empty.
	 */
	public  String currentBanubaEffect = "";//注释：大牛本地资源包的id

	public  int  topic = 0;//主页，背景的id 可自定义编号
	public  String captionStr = "";//字幕--上边
    public  String captionStr2 = "";//字幕--下边
    /**
     * Stays null until something assigns a list.
     */
    public ArrayList<HashMap> pixelBufferObjs = null; //存放本地素材的数组

	public void setDefaultBeautyConfig(){
	}
}
