/*
 * Keeps one shared BeautyConfigModel and mirrors it to WebViewInstance as JSON. The first
 * getInstance call creates it, subscribes it to the default EventBus and publishes the defaults.
 * setBeautyConfig merges incoming JSON into the model and passes the merged model on, while an
 * updateBeautyConfig string event pulls only beautyOpen back.
 */
package com.lorvefen.tmeme;

import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.mycommon.WebViewInstance;

import net.sf.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BeautyManager {

    static  BeautyManager instance;
    public  BeautyConfigModel beautyParams;
    /**
     * Synchronized so two threads cannot both create and register an instance, and beautyParams is
     * set before getBeautyConfig reads it.
     */
    public static synchronized BeautyManager getInstance() {
        if (instance == null) {
            instance = new BeautyManager();
			instance.beautyParams= new BeautyConfigModel();
			EventBus.getDefault().register(instance);
			WebViewInstance.setTiSDKBeautyConfig(instance.getBeautyConfig());
        }
        return instance;
    }
    /**
     * POSTING runs this on whichever thread posts the string, and every other string event is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(String event) {
        if(event!=null&&event.equals("updateBeautyConfig")) {
            boolean beautyOpen = WebViewInstance.getTiSDKBeautyConfig().optBoolean("beautyOpen");
            beautyParams.beautyOpen = beautyOpen;
            syncBeautyParams();
        }
    }
    /**
     * Nests the face values under meihua and stores filterNum as filterprogress, the same keys
     * setBeautyConfig reads back.
     */
    public JSONObject getBeautyConfig() {
        JSONObject json=new JSONObject();
        json.put("filter",beautyParams.filter);
        json.put("filterprogress",beautyParams.filterNum);
        json.put("beautyOpen",beautyParams.beautyOpen);
        JSONObject meihua=new JSONObject();
        meihua.put("meibai",beautyParams.meibai);
        meihua.put("mopi",beautyParams.mopi);
        meihua.put("hongrun",beautyParams.hongrun);
        meihua.put("fennen",beautyParams.fennen);
        meihua.put("liangdu",beautyParams.liangdu);
        meihua.put("dayan",beautyParams.dayan);
        meihua.put("shoulian",beautyParams.shoulian);
        meihua.put("xiaba",beautyParams.xiaba);
        meihua.put("etou",beautyParams.etou);
        meihua.put("shoubi",beautyParams.shoubi);
        meihua.put("zuixing",beautyParams.zuixing);

        meihua.put("zhailian",beautyParams.zhailian);
        json.put("meihua",meihua);
        if(beautyParams.currentBanubaEffect!=null&&!beautyParams.currentBanubaEffect.isEmpty())
            json.put("banuba",beautyParams.currentBanubaEffect);
        return json;
    }
    public void setBeautyConfig(JSONObject json) {
        // json-lib's getJSONObject throws when meihua is missing, so callers must always send that
        // key.
        JSONObject meihua=json.getJSONObject("meihua");
        // optInt falls back to the current value, so absent keys are kept: {"meihua":{"mopi":60}}
        // moves mopi from 51 to 60 and leaves the rest.
        beautyParams.meibai=meihua.optInt("meibai",beautyParams.meibai);
        beautyParams.mopi=meihua.optInt("mopi",beautyParams.mopi);
        beautyParams.hongrun=meihua.optInt("hongrun",beautyParams.hongrun);
        beautyParams.fennen=meihua.optInt("fennen",beautyParams.fennen);
        beautyParams.liangdu=meihua.optInt("liangdu",beautyParams.liangdu);
        beautyParams.dayan=meihua.optInt("dayan",beautyParams.dayan);
        beautyParams.shoulian=meihua.optInt("shoulian",beautyParams.shoulian);
        beautyParams.xiaba=meihua.optInt("xiaba",beautyParams.xiaba);
        beautyParams.etou=meihua.optInt("etou",beautyParams.etou);
        beautyParams.shoubi=meihua.optInt("shoubi",beautyParams.shoubi);
        beautyParams.zuixing=meihua.optInt("zuixing",beautyParams.zuixing);
        beautyParams.zhailian=meihua.optInt("zhailian",beautyParams.zhailian);

        beautyParams.filter=json.optInt("filter",beautyParams.filter);
        beautyParams.filterNum=json.optInt("filterprogress",beautyParams.filterNum);
        beautyParams.beautyOpen=json.optBoolean("beautyOpen",beautyParams.beautyOpen);
        // Passes on the merged model, so keys the incoming object omitted keep their values there.
        WebViewInstance.setTiSDKBeautyConfig(getBeautyConfig());
        syncBeautyParams();
    }
    public void syncBeautyParams(){
        MemeLog.d("XXXXXXXXX==>beautyParams.filter="+beautyParams.filter+"||beautyParams.filterNum="+beautyParams.filterNum);
    }
}
