/*
 * Sends a source image and a mask image as a multipart PNG upload to a remote inpainting service
 * and returns the decoded result. magicEraser loads both bitmaps from JS-style paths and fails at
 * once if either is missing. It then writes each to a file, posts the form asynchronously and
 * reports through onMagicEraserCallback. The callbacks run on OkHttp's worker thread, not the main
 * thread.
 */
package com.lorvefen.tmeme.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorvefen.tmeme.mycommon.MemeLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpUtils
{
    public interface onMagicEraserCallback {
        void onSuccess(Bitmap bitmap);
        void onFailed();
    }
    public static void magicEraser(String mSrcPath,String mMaskPath,onMagicEraserCallback  callback)
    {
        Bitmap SrcBitmap = Utils.getBitmapFromPath(Utils.formatJSPath(mSrcPath));
        Bitmap MaskBitmap = Utils.getBitmapFromPath(Utils.formatJSPath(mMaskPath));

        // The check runs before any network setup, so a missing image costs no request. The
        // callback is still called exactly once.
        if(SrcBitmap == null || MaskBitmap == null)
        {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        //创建OkHttpClient对象
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //设置超时时间
        builder.connectTimeout(15, TimeUnit.SECONDS);
        // Level BODY logs the full request and response bodies, including the image bytes of both
        // parts.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(loggingInterceptor);
        OkHttpClient client = builder.build();
        // The header builder stays empty, so the request carries only OkHttp's default headers.
        Headers.Builder headersbuilder = new Headers.Builder();

        MultipartBody.Builder requestBody = new MultipartBody.Builder();
        requestBody.setType(MultipartBody.FORM);

        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

        // Each bitmap becomes a temporary file whose name is sent as the part's filename. The
        // server tells the parts apart by the field names "mask_file" and "image_file".
        File maskFile = Utils.bitmap2File(MaskBitmap);
        File imageFile = Utils.bitmap2File(SrcBitmap);

        RequestBody maskBody = MultipartBody.create(maskFile, MEDIA_TYPE_PNG);
        requestBody.addFormDataPart("mask_file", maskFile.getName(), maskBody);

        RequestBody imageBody = MultipartBody.create(imageFile, MEDIA_TYPE_PNG);
        requestBody.addFormDataPart("image_file", imageFile.getName(), imageBody);

        MultipartBody requestPost = requestBody.build();

        //请求对象
        Request request = new Request.Builder()
                .headers(headersbuilder.build())
                .url(System.getProperty("magiceraser.url", "https://ai.magicstudio.com/api/magiceraser/inpaint"))
                .post(requestPost)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                MemeLog.d("XXXXXXXX=====>"+e.toString());
                if (callback != null) {
                    callback.onFailed();
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int  picCode = response.code();
                // Only an exact 200 counts as success; any other status, including other 2xx
                // codes, calls onFailed. decodeByteArray returns null for bytes it cannot decode,
                // so onSuccess can receive a null bitmap.
                if(picCode == 200)
                {
                    byte[] receiveByte = response.body().bytes();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(receiveByte, 0, receiveByte.length);
                    if (callback != null) {
                        callback.onSuccess(bitmap);
                    }
                }
                else
                {
                    response.close();
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }
        });
    }
}
