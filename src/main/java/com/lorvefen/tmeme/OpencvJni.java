/*
 * Runs OpenCV Haar cascade detection on Android bitmaps and turns the results into named facial
 * rectangles, which the static helpers then use to paste one face into template images. Detection
 * always passes through initClassifier, which copies the chosen cascade XML from assets into
 * writable storage and loads it into the one shared classifier. It then passes through detect,
 * which runs that classifier on a grayscale Mat with a per-type minimum size. getDetectedRect
 * finds the face first and searches for eyes, nose and mouth inside it; manualFix then fills in
 * missing parts from face proportions and the nose–mouth line. classifier, minSize and currentType
 * are instance state that nothing synchronizes, so calls on the singleton should not overlap.
 */
package com.lorvefen.tmeme;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class OpencvJni {

    static {
        // Both libraries load when the class is first initialized, before any instance exists, so
        // the native init method and the OpenCV Java bindings can resolve. If either library is
        // missing, UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("native-opencv-lib");
        System.loadLibrary("opencv_java4");
    }

    private static final String TAG = "openCV";

    /**
     * Created on the first getInstance call and shared by every static helper below that calls
     * getInstance().
     */
    private static OpencvJni opencvInstance = null;

    /**
     * The class-level lock only keeps two threads from creating two instances; the detection
     * methods themselves take no lock.
     */
    public static synchronized OpencvJni getInstance(){
        if(opencvInstance == null) {
            opencvInstance = new OpencvJni();
        }
        return opencvInstance;
    }

    /**
     * initDebug tries the libraries packaged with the app. If that fails, loading continues
     * asynchronously and reports through mLoaderCallback. Otherwise the callback is called
     * directly with SUCCESS, so both paths end in onManagerConnected. The detection methods do not
     * check whether this has run.
     */
    public void initOpenCV() {
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.5.4", AppImpl.getAppContext(), mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }
    /**
     * Created lazily by initClassifier and reused for every detection type; load swaps its model.
     * While it is null, detect returns an empty array.
     */
    CascadeClassifier classifier = null;
    private int mAbsoluteFaceSize = 0;
    /**
     * Smallest object side, in pixels, passed to detectMultiScale. initClassifier sets it to 50
     * for faces and 10 for eyes, mouth and nose, so it always matches the most recently requested
     * type.
     */
    private int minSize = 0;
    /**
     * Compared with the cascade file name in initClassifier; while it is null or different, the
     * cascade file is loaded again.
     */
    private String currentType = null;
    /**
     * Beyond the base-class handling, only logs whether loading succeeded; no detection state
     * depends on it.
     */
    BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(AppImpl.getAppContext()) {
        @Override
        public void onManagerConnected(int status) {
            super.onManagerConnected(status);
            switch (status) {
                case BaseLoaderCallback.SUCCESS:
                    Log.i(TAG, "成功加载");
                    break;
                default:
                    Log.i(TAG, "加载失败");
                    break;
            }
        }
    };

    /**
     * Root of the writable storage; cascade files are kept in its "cascade" subfolder and
     * detection sources under "updates/Pandora".
     */
    private String getBasePath(){
         return Utils.getWritablePath();
    }

    enum DETECT_TYPE{
        DETECT_FACE,
        DETECT_EYE,
        DETECT_MOUSE,
        DETECT_NOSE
    }

    /**
     * Chooses the cascade file and minimum size for the type, creates the shared classifier if
     * needed, then loads the file from writable storage. Asset files cannot be passed to
     * CascadeClassifier.load as a path, so each one is copied out the first time it is needed.
     * Call this before detect so that classifier and minSize match the intended type.
     */
    public void initClassifier( DETECT_TYPE type) {

        String name = "";
        // Every enum value sets both name and minSize. minSize changes even when the load below is
        // skipped.
        switch (type){
            case DETECT_FACE:{//face
                 minSize = 50;
                name = "haarcascade_frontalface_default.xml";
                break;
            }
            case DETECT_EYE:{//eye
                minSize = 10;
                name = "haarcascade_eye.xml";
                break;
            }
            case DETECT_MOUSE:{//mouse
                minSize = 10;
                name = "haarcascade_mcs_mouth.xml";
                break;
            }
            case DETECT_NOSE:{ //nose
                minSize = 10;
                 name = "haarcascade_mcs_nose.xml";
                break;
            }
        }

        if (classifier == null) {
            classifier = new CascadeClassifier();
        }
        // When this is false the classifier keeps whatever model it already has, so the loaded
        // model must still match name.
        if(currentType == null ||(!currentType.equals(name)) ) {

            File cascadeDir = new File(getBasePath() + "/cascade");
            if (!cascadeDir.exists()) {
                cascadeDir.mkdirs();
            }

            File cascadeFile = new File(cascadeDir, name);
            // The copy happens only when the file is absent, so an existing file under cascade/ is
            // reused as it is and never refreshed from assets.
            if (!cascadeFile.exists()) {
                Utils.copyAndroidAssetsFiles(AppImpl.getAppContext(), "haarcascades/"+name, getBasePath() + "/cascade/" + name);
            }

            File xmlFile = new File(getBasePath() + "/cascade/" + name);
            if (xmlFile != null) {
                classifier.load(cascadeFile.getAbsolutePath());
            }
        }
    }
    /**
     * Makes the same face-cascade copy as initClassifier but hands the absolute path to the native
     * init instead of the Java classifier.
     */
    void initopencvfaceclassifier(){

        File cascadeDir = new File(getBasePath() + "/cascade");
        if (!cascadeDir.exists()) {
            cascadeDir.mkdirs();
        }

        File cascadeFile = new File(cascadeDir, "haarcascade_frontalface_default.xml");
        if (!cascadeFile.exists()) {
            Utils.copyAndroidAssetsFiles(AppImpl.getAppContext(), "haarcascades/haarcascade_frontalface_default.xml", getBasePath() + "/cascade/haarcascade_frontalface_default.xml");
        }

        File xmlFile = new File(getBasePath() + "/cascade/haarcascade_frontalface_default.xml");
        if (xmlFile != null) {
            init(cascadeFile.getAbsolutePath());
        }
    }

    /**
     * Implemented in native-opencv-lib; it receives the absolute path of the copied cascade file.
     */
    public native void init(String path);

    /**
     * Decodes at full size as RGB_565 (two bytes per pixel, no alpha). BitmapFactory returns null
     * when the file is missing or cannot be decoded.
     */
    private static Bitmap getBitmapFromPath(String path){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        Bitmap tBitmap = BitmapFactory.decodeFile(path,options);
        return tBitmap;
    }
    /**
     * Draws a 3-pixel green box around each detection on the colour Mat and returns that Mat; the
     * grayscale copy is used only to detect. The caller must have run initClassifier first.
     */
    private Mat getDetectedMat(Bitmap originBitmap){
        //Mat stub定义
        Mat mat = new Mat(originBitmap.getHeight(), originBitmap.getWidth(), CvType.CV_8UC4);
        //文件bitmap转换为 Mat
        org.opencv.android.Utils.bitmapToMat(originBitmap, mat);
        //颜色处理
        Mat gray = new Mat(mat.height(), mat.width(), CvType.CV_8UC4);
        // cvtColor reallocates gray as a single-channel Mat, so the 4-channel size given above is
        // replaced.
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGRA2GRAY);
        //Rect[] is detected rects
        Rect[] faces = detect( gray);
        //画绿框
        for (Rect face : faces) {
            Imgproc.rectangle(mat,face.tl(), face.br(), new Scalar(0, 255, 0, 255), 3);
        }
        return mat;
    }
    /**
     * A scale factor of 1.3 shrinks the search window by 30% per pyramid level. minNeighbors 3
     * keeps a candidate only if at least three overlapping hits support it. The empty maxSize
     * means there is no upper size limit. Returns an empty array when the classifier is null or
     * nothing matches.
     */
    private Rect[] detect(Mat gray) {
        MatOfRect faces = new MatOfRect();

        if (classifier != null) {
            classifier.detectMultiScale(gray, faces, 1.3,
                    3, 0,
                    new Size(minSize, minSize),
                     new Size());
        }

        return faces.toArray();
    }
    /**
     * Always switches the classifier to the face cascade, which resets minSize to 50. Returns null
     * only when the bitmap converts to an empty Mat; otherwise it returns a possibly empty array
     * of every face found.
     */
    public Rect[] detect(Bitmap originBitmap){
        initClassifier(DETECT_TYPE.DETECT_FACE);
        //Mat stub定义
        Mat mat = new Mat(originBitmap.getHeight(), originBitmap.getWidth(), CvType.CV_8UC4);
        //文件bitmap转换为 Mat
        org.opencv.android.Utils.bitmapToMat(originBitmap, mat);
        if (mat.empty()){
            return null;
        }
        Mat gray = new Mat(mat.height(), mat.width(), CvType.CV_8UC4);
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGRA2GRAY);

        //Rect[] is detected rects
        Rect[] faces = detect(gray);
        return faces;
    }

    /**
     *
     * @param type type of detected
     * @param path detected of imagefile path
     * @return return of detected bitmap
     */
    public Bitmap getDetectedBitmap( DETECT_TYPE type, String path){

        // The cascade must be loaded before getDetectedMat runs detect. The result is a new
        // ARGB_8888 bitmap the same size as the decoded file, with boxes drawn in.
        initClassifier(type);
        Mat detectedmat = getDetectedMat(getBitmapFromPath(path));
        Bitmap tBitmap = Bitmap.createBitmap(detectedmat.width(), detectedmat.height(), Bitmap.Config.ARGB_8888);

        //Mat 转换为 bitmap
        org.opencv.android.Utils.matToBitmap(detectedmat, tBitmap);
        return tBitmap;
    }

    /**
     * bitmapToMat always produces a 4-channel RGBA Mat, whatever the bitmap config.
     */
    public  static Mat bitmap2Mat(Bitmap originBitmap){
        Mat mat = new Mat(originBitmap.getHeight(), originBitmap.getWidth(), CvType.CV_8UC4);
        //文件bitmap转换为 Mat
        org.opencv.android.Utils.bitmapToMat(originBitmap, mat);
        return mat;
    }
    public  static Bitmap mat2Bitmap(Mat mat){
        Bitmap tBitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        // The third argument true makes matToBitmap treat the Mat's colours as not premultiplied
        // and premultiply them as it writes into the bitmap.
        org.opencv.android.Utils.matToBitmap(mat, tBitmap, true);
        return tBitmap;
    }

    /**
     * Type strings other than "face", "eye", "nose" and "mouse" fall back to face. Parts other
     * than the face need a search region: when limitRect is null, the inner call first detects the
     * face and then passes that face rectangle as limitRect to a second call.
     */
    public HashMap<String, Rect> getDetectedRect(String type, Bitmap originBitmap, String path, Rect limitRect){

        DETECT_TYPE detectType = DETECT_TYPE.DETECT_FACE;

        if("face".equals(type)){
            detectType = DETECT_TYPE.DETECT_FACE;
        }else if("eye".equals(type)){
            detectType = DETECT_TYPE.DETECT_EYE;
        }else if("nose".equals(type)){
            detectType = DETECT_TYPE.DETECT_NOSE;
        }else if("mouse".equals(type)){
            detectType = DETECT_TYPE.DETECT_MOUSE;
        }

        HashMap<String, Rect> detectedRects =null;

        if(limitRect == null && detectType != DETECT_TYPE.DETECT_FACE){
            //先检测脸部，再在脸部范围内检测
            Rect face = getDetectedRect("face",originBitmap, path, null).get("face");
            return face == null ? new HashMap<String, Rect>() : getDetectedRect(type,originBitmap, path, face);
        }else{
            // A supplied bitmap takes priority, and path is decoded only when the bitmap is null.
            detectedRects = bitmapGetDetectedRect(type, originBitmap != null ? originBitmap : getBitmapFromPath(path), limitRect);
        }

        return detectedRects;
    }

    /**
     * Returns every face the cascade finds, in detector order, not just the largest.
     */
    public Rect[] getAllFaceRect(Bitmap originBitmap){
        return detect(originBitmap);
    }

    /**
     * Detects one part type and returns it under the keys "face", "leye"/"reye", "mouse" or
     * "nose". A non-null limitRect restricts the search to that region of the grayscale image.
     * Results are shifted back by the region's origin, so callers always receive full-image
     * coordinates.
     */
    public HashMap<String, Rect> bitmapGetDetectedRect(String type, Bitmap originBitmap, Rect limitRect){

        DETECT_TYPE detectType = DETECT_TYPE.DETECT_FACE;

        if("face".equals(type)){
            detectType = DETECT_TYPE.DETECT_FACE;
        }else if("eye".equals(type)){
            detectType = DETECT_TYPE.DETECT_EYE;
        }else if("nose".equals(type)){
            detectType = DETECT_TYPE.DETECT_NOSE;
        }else if("mouse".equals(type)){
            detectType = DETECT_TYPE.DETECT_MOUSE;
        }

        initClassifier(detectType);
        //Mat stub定义
        Mat mat = new Mat(originBitmap.getHeight(), originBitmap.getWidth(), CvType.CV_8UC4);
        //文件bitmap转换为 Mat
        org.opencv.android.Utils.bitmapToMat(originBitmap, mat);
        //颜色处理
        Mat gray = new Mat(mat.height(), mat.width(), CvType.CV_8UC4);
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGRA2GRAY);
        mat.release();

        // A part that is not detected simply has no key, so callers must handle missing entries.
        HashMap<String,Rect> detectedRects = new HashMap<>();

        Mat checkMat = null;
        if (limitRect != null){
            // This Mat constructor makes a view into gray without copying, and OpenCV throws if
            // limitRect extends past the image.
            checkMat = new Mat( gray, limitRect);
        }else{
            checkMat = gray;
        }

        //Rect[] is detected rects
        Rect[] faces = detect( checkMat);
        checkMat.release();
        gray.release();

        // Only the largest face by area is kept. Example: a face found at (20,30) inside a
        // limitRect at (100,80) is stored as (120,110).
        if(detectType == DETECT_TYPE.DETECT_FACE){//face
            Rect faceRect = getMaxRect(faces);
            if(limitRect != null && faceRect != null){
                faceRect.x += limitRect.x;
                faceRect.y +=  limitRect.y;
            }
            if(faceRect != null) detectedRects.put("face",faceRect);

        }else if(detectType == DETECT_TYPE.DETECT_EYE){//eye

               // Only the first two eye detections are used, ordered by x, so "leye" is whichever
               // sits further left in the image. A single detection is always stored as "leye",
               // whichever eye it is.
               if(faces.length >= 2){
                   Rect leftEyerect;
                   Rect rightEyerect;
                   if(faces[0].x < faces[1].x){
                       leftEyerect = faces[0];
                       rightEyerect= faces[1];
                   }else{
                       leftEyerect = faces[1];
                       rightEyerect= faces[0];
                   }
                   if(limitRect != null){
                       leftEyerect.x += limitRect.x;
                       leftEyerect.y +=  limitRect.y;
                       rightEyerect.x += limitRect.x;
                       rightEyerect.y +=  limitRect.y;
                   }
                   detectedRects.put("leye",leftEyerect);
                   detectedRects.put("reye",rightEyerect);
               }else if(faces.length == 1){
                   Rect leftEyerect = faces[0];
                   if(limitRect != null){
                       leftEyerect.x += limitRect.x;
                       leftEyerect.y +=  limitRect.y;
                   }
                   detectedRects.put("leye",leftEyerect);
               }

        }else if(detectType == DETECT_TYPE.DETECT_MOUSE){//mouse
            // Takes the first mouth detection in detector order, not the largest, and stores it
            // under "mouse".
            if(faces.length >= 1){
                Rect face = faces[0];
                if(limitRect != null){
                    face.x += limitRect.x;
                    face.y +=  limitRect.y;
                }
                detectedRects.put("mouse",face);
            }
        }else if(detectType == DETECT_TYPE.DETECT_NOSE){ //nose
            // Like the mouth case, the first nose detection is kept, not the largest.
            if(faces.length >= 1){
                Rect face = faces[0];
                if(limitRect != null){
                    face.x += limitRect.x;
                    face.y +=  limitRect.y;
                }
                detectedRects.put("nose",face);

            }
        }

        return detectedRects;
    }

    //检测出脸部、眼睛、鼻子及嘴巴的位置；
    //type 为 all 时，缺失的部位由 manualFix 自动补充；
    public JSONObject getOpenCVDetectedResult(String type, Bitmap originBitmap, String path, String base64Data){
        // Works out which file to read before detecting. Base64 data is written to a fixed file,
        // opencv_detect_src.png, replacing any earlier one. Paths starting with "shareasset"
        // resolve under updates/Pandora, paths starting with "/storage" are used unchanged, and
        // other paths resolve under shareasset. Both base64Data and path must be non-null because
        // isEmpty is called on them.
        String basepath = Utils.getWritablePath() + "/updates/Pandora/shareasset";
        String filePath = "";
        if(!base64Data.isEmpty()){
            filePath = basepath +"/opencv_detect_src.png";
            //判断文件是否存在
            if(Utils.fileExistsAtPath(filePath)){
                Utils.deleteFile(filePath);
            }
            Utils.base64ToFile(base64Data,"opencv_detect_src.png",basepath);
        }else if(!path.isEmpty()){
            if(path.startsWith("shareasset")){
                filePath = Utils.getWritablePath() + "/updates/Pandora/" + path;
            }else if(!path.startsWith("/storage")){
                filePath = Utils.getWritablePath() + "/updates/Pandora/shareasset/" + path;
            }else{
                filePath = path;
            }
        }
        // With neither source given, the result is an empty JSON object. The file path is read
        // only when originBitmap is null.
        if(filePath.isEmpty()){
            return new JSONObject();
        }

        HashMap<String,Rect> allRect = new HashMap<>();
        JSONObject allJSON = new JSONObject();
        // For "all", the face is detected once and reused as the search region for eyes, nose and
        // mouth. The merged map then goes through manualFix, which can add eye and cheek entries.
        // Each map uses different keys, so putAll never overwrites.
        if(type.equals("all")){
             HashMap<String,Rect> faceRect = getInstance().getDetectedRect("face",originBitmap, filePath, null);
             Rect face = faceRect.get("face");

             HashMap<String,Rect> eyeRect = getInstance().getDetectedRect("eye",originBitmap, filePath, face);
             HashMap<String,Rect> noseRect = getInstance().getDetectedRect("nose",originBitmap,  filePath, face);
             HashMap<String,Rect> mouthRect = getInstance().getDetectedRect("mouse",originBitmap,  filePath, face);

            allRect.putAll(faceRect);
            allRect.putAll(eyeRect);
            allRect.putAll(noseRect);
            allRect.putAll(mouthRect);

            //手动中表中额 定位
            allRect = manualFix(allRect);

            // Each rectangle becomes an object with x, y, w and h in full-image pixels, stored
            // under its map key.
            for (String key : allRect.keySet()) {
                Rect rect =  allRect.get(key);
                JSONObject tJSON = new JSONObject();
                tJSON.put("x",rect.x);
                tJSON.put("y",rect.y);
                tJSON.put("w",rect.width);
                tJSON.put("h",rect.height);
                allJSON.put(key,tJSON);
            }
        }else{
            // Single-type requests skip manualFix, so only detected parts appear.
            allRect = getInstance().getDetectedRect(type, originBitmap, filePath, null);
            for (String key : allRect.keySet()) {
                Rect rect =  allRect.get(key);
                JSONObject tJSON = new JSONObject();
                tJSON.put("x",rect.x);
                tJSON.put("y",rect.y);
                tJSON.put("w",rect.width);
                tJSON.put("h",rect.height);
                allJSON.put(key,tJSON);
            }
        }
        return allJSON;
    }

    /**
     * 获取Rect数组中最大面积的Rect，数组为空时返回null
     */
    private static Rect getMaxRect(Rect[] faceRectArray){
        Rect maxFaceRect = null;
        if (faceRectArray.length > 1){
            maxFaceRect = faceRectArray[0];
            for (Rect rect : faceRectArray){
                if (rect.area() > maxFaceRect.area()){
                    maxFaceRect = rect;
                }
            }
        }else if (faceRectArray.length == 1){
            maxFaceRect = faceRectArray[0];
        }
        return maxFaceRect;
    }

    /**
     * Completes a face map. The puts go to a shallow clone, so the caller's map gains no keys,
     * although Rect objects are shared. Missing parts start as Rect(0,0,0,0), which empty()
     * reports as absent. The "face", "nose" and "mouse" entries are never replaced; only "leye",
     * "reye", "lcheek" and "rcheek" are written.
     */
    public static HashMap<String,Rect> manualFix(HashMap<String,Rect> allRect){

        HashMap<String,Rect> tMap = (HashMap<String,Rect>) allRect.clone();
        Rect faceRect = new Rect();
        Rect noseRect = new Rect();
        Rect mouseRect = new Rect();

        Rect leyeRect = new Rect();
        Rect reyeRect = new Rect();

        if(allRect.get("face") != null) {
            faceRect = allRect.get("face");
        }
        if(allRect.get("nose") != null) {
            noseRect = allRect.get("nose");
        }
        if(allRect.get("mouse") != null) {
            mouseRect = allRect.get("mouse");
        }
        if(allRect.get("leye") != null) {
            leyeRect = allRect.get("leye");
        }
        if(allRect.get("reye") != null) {
            reyeRect = allRect.get("reye");
        }

        //重要面部检测数据为空，直接退出，无需进行基于其他位置数据矫正
        if(faceRect.empty()){
            return allRect;
        }

        // faceRect.width/10 is integer division, done before the float conversion; a width of 95
        // gives 9.
        float faceper = faceRect.width/10; //脸面 10分比一

        //build for nose
        /*
         面部信息,鼻子，嘴巴不完整，查找匹配相应的细节进行补充检测范围；
         若 mouse 为空，nose有数值时，自动计算 mouse的位置信息；
         若 nose 为空，mouse有数值时，自动计算 nose的位置信息；
         其余情况下，按脸部比例计算 nose、mouse的位置信息；
        */
        //nose mouse start
        if(mouseRect.empty() && !noseRect.empty() ){
            //补定位嘴的位置信息
            mouseRect = CGRectMake(noseRect.x - faceper*0.6, noseRect.y + noseRect.height + faceper*0.3, noseRect.width+faceper*1.2, noseRect.width/2+faceper*0.6);
        }else if( !mouseRect.empty() && noseRect.empty()){
            //补定位鼻子的位置信息
            noseRect = CGRectMake(mouseRect.x + faceper*0.6, mouseRect.y - faceper*3.2, mouseRect.width - faceper*1.2, faceper*2.7);
        }else{
            //先按脸部比例设定嘴的位置信息，位于脸部中间三分之一、高度0.7处；
            mouseRect = CGRectMake(faceRect.x + faceRect.width/3 , faceRect.y+faceRect.height*0.7,  faceRect.width/3, (faceRect.width/3)*0.6);

            //再由嘴的位置推算鼻子的位置信息；
            noseRect = CGRectMake(mouseRect.x + faceper*0.6, mouseRect.y-faceper*3.2 , mouseRect.width-faceper*1.2,  faceper*2.7);
        }
        //nose mouse end

        //build for eye
        /*
            根据鼻子、嘴巴中心连线补全眼睛位置：
            1. 仅检测到单眼时，以该连线为轴镜像定位另一眼；
            2. 正脸且双眼都未检测到时，按脸部比例定位双眼；
            3. 侧脸且不是仅检测到单眼时，按连线及脸部左右比例定位双眼；
         */
        Point faceCenter = CGPointMake(faceRect.x+faceRect.width/2,faceRect.y+faceRect.height/2);
        // The nose and mouth used from here on are local estimates: the branches above are never
        // written back into tMap, and the final else replaces both even when both were detected.
        // Example for that else with face (100,100,90,120): faceper 9, mouth (130,184,30,18), nose
        // (135,155,19,24) after truncation.
        if(!CGRectIsNull(noseRect) && !CGRectIsNull(mouseRect)){
            Point noseCenter = CGPointMake(noseRect.x+noseRect.width/2,noseRect.y+noseRect.height/2);
            Point mouseCenter = CGPointMake(mouseRect.x+mouseRect.width/2,mouseRect.y+mouseRect.height/2);

            // An exact equality test on truncated integer centres; any difference at all takes the
            // tilted-face branch below.
            if(mouseCenter.x == noseCenter.x){ //正脸时判断
                // Ratio of the face width to the right of the mouth centre to the width on its
                // left. Example: face x 100, width 90, mouth centre 145 gives (190−145)/(145−100)
                // = 1.
                double ratio = ((faceRect.x+faceRect.width) - mouseCenter.x)/(mouseCenter.x-faceRect.x);
                if(!CGRectIsNull(leyeRect) && CGRectIsNull(reyeRect)){
                    Point oldleCenter = CGPointMake(leyeRect.x+leyeRect.width/2,leyeRect.y+leyeRect.height/2);
                    // Mirrors the left eye across the mouth's vertical line, scaled by ratio,
                    // keeping its y and size. Example: left eye centre x 125, mouth 145, ratio 1
                    // gives 165.
                    Point newrePoint = CGPointMake((int)(mouseCenter.x+(mouseCenter.x-oldleCenter.x)*ratio), (int)(oldleCenter.y));
                    reyeRect = CGRectMake(newrePoint.x-leyeRect.width/2, newrePoint.y-leyeRect.height/2, leyeRect.width, leyeRect.height);
                    tMap.put("reye", reyeRect);
                }else if(CGRectIsNull(leyeRect) && !CGRectIsNull(reyeRect)){
                    Point orireCenter = CGPointMake(reyeRect.x+reyeRect.width/2,reyeRect.y+reyeRect.height/2);
                    Point newlePoint = CGPointMake((int)(mouseCenter.x-(orireCenter.x-mouseCenter.x)*ratio), (int)(orireCenter.y));
                    leyeRect = CGRectMake(newlePoint.x-reyeRect.width/2, newlePoint.y-reyeRect.height/2, reyeRect.width, reyeRect.height);
                    tMap.put("leye", leyeRect);
                }else if(CGRectIsNull(leyeRect) || CGRectIsNull(reyeRect)){
                    //双眼都为空，按脸部比例定位
                    Point p3 = CGPointMake(mouseCenter.x,faceRect.y+faceRect.height/3);
                    // The left eye centre is a quarter of the face width in from the left edge.
                    // The right eye is a quarter width right of the mouth centre, at one third of
                    // the face height. Each eye is width/5 wide and 0.66 of that tall.
                    Point p4 = CGPointMake(faceRect.x+faceRect.width/4,p3.y);
                    Point p5 = CGPointMake(p3.x+faceRect.width/4,p3.y);
                    Size s = CGSizeMake(faceRect.width/5,(faceRect.width/5*0.66));
                    leyeRect = CGRectMake(p4.x - s.width/2, p4.y-s.height/2, s.width, s.height);
                    reyeRect = CGRectMake(p5.x - s.width/2, p5.y-s.height/2, s.width, s.height);
                    tMap.put("leye", leyeRect);
                    tMap.put("reye",reyeRect );
                }

            }else{ //侧脸时判断，以两线垂直区别，
                //获取y=kx+b型的直线性质参数；由 mousecenter nosecenter 两点确定;
                double k = (mouseCenter.y - noseCenter.y)/(mouseCenter.x - noseCenter.x);

                double b = mouseCenter.y - mouseCenter.x*k;
                // The x where that line reaches the face centre's height; ratio then compares the
                // face widths on either side of that x.
                double faceCtx = (faceCenter.y-b)/k; //face center y轴线所在位置；
                double ratio = ((faceRect.x+faceRect.width) - faceCtx)/(faceCtx-faceRect.x);
                if(!CGRectIsNull(leyeRect) && CGRectIsNull(reyeRect)){
                    Point oldleCenter = CGPointMake(leyeRect.x+leyeRect.width/2,leyeRect.y+leyeRect.height/2);
                    //linex
                    double orik = -1/k;
                    // newx below solves k·x + b = orik·x + orib, giving the x where this eye's
                    // line meets the mouth–nose line.
                    double orib = oldleCenter.y + oldleCenter.x*orik;
                    double newx = (orib-b)/(k - orik);
                    // The missing right eye lies past newx by the left eye's offset times ratio.
                    // Its y comes from −orik·x + orib, and it copies the left eye's size.
                    int newrex = (int)((newx-oldleCenter.x)*ratio+newx);
                    reyeRect = CGRectMake(newrex- leyeRect.width/2, (int)(-orik*newrex+orib)-leyeRect.height/2, leyeRect.width, leyeRect.height);
                    tMap.put("reye",reyeRect );
                }else if(CGRectIsNull(leyeRect) && !CGRectIsNull(reyeRect)){
                    Point orireCenter = CGPointMake(reyeRect.x+reyeRect.width/2,reyeRect.y+reyeRect.height/2);
                    //linex
                    double orik = -1/k;
                    double orib = orireCenter.y + orireCenter.x*orik;
                    double newx = (orib-b)/(k - orik);
                    // The left eye is placed by dividing the right eye's offset by ratio, and it
                    // copies the right eye's size.
                    int newlex = (int)(newx-(orireCenter.x-newx)/ratio);
                    leyeRect = CGRectMake(newlex - reyeRect.width/2, (int)(-orik*newlex+orib)-reyeRect.height/2, reyeRect.width, reyeRect.height);
                    tMap.put("leye",leyeRect );
                }else{
                    // Runs when both eyes are missing and also when both were detected, so in this
                    // branch detected eyes are replaced by estimates. p3 is the point on the
                    // mouth–nose line at one third of the face height, and the eye centres p4 and
                    // p5 are placed along slope orik.
                    double orik = -1/k; //垂直直线的斜率关系
                    double oriy = faceRect.y + faceRect.height / 3;  //按上半脸matrix近似；
                    double newx = (oriy - b) / k;
                    Point p3 = CGPointMake(newx,oriy);
                    double orib = oriy - newx * orik;
                    double p4x = faceRect.x + faceRect.width/4;
                    Point p4 = CGPointMake(p4x, orik*p4x + orib);
                    double p5x = p3.x + faceRect.width/4;
                    Point p5 = CGPointMake(p5x, orik*p5x + orib);
                    Size s = CGSizeMake(faceRect.width/5,(faceRect.width/5*0.66));

                    // The eye on the side with less face is drawn narrower. Example: ratio 2 with
                    // s.width 18 gives a left eye 9 wide, while the right keeps 18.
                    if(ratio >= 1){
                        reyeRect = CGRectMake(p5.x - s.width/2, p5.y-s.height/2, s.width, s.height);
                        leyeRect = CGRectMake(p4.x - s.width/2/ratio, p4.y - s.height/2, s.width/ratio, s.height);
                    }else{
                        leyeRect = CGRectMake(p4.x - s.width/2, p4.y-s.height/2, s.width, s.height);
                        reyeRect = CGRectMake(p5.x - s.width/2 * ratio, p5.y - s.height/2, s.width*ratio, s.height);
                    }

                    tMap.put("leye", leyeRect);
                    tMap.put("reye",reyeRect );
                }
            }
            //build for eye end

            //build for lcheek rcheek start
            Rect lcheekRect = CGRectMake(leyeRect.x-leyeRect.width/2.0,noseCenter.y-leyeRect.width/2.0+faceRect.height*0.06,leyeRect.width,leyeRect.width);
            Rect rcheekRect = CGRectMake(reyeRect.x+reyeRect.width-leyeRect.width/2.0,noseCenter.y-leyeRect.width/2.0+faceRect.height*0.06,leyeRect.width,leyeRect.width);
            tMap.put("lcheek", lcheekRect);
            tMap.put("rcheek",rcheekRect );
            //build for lcheek rcheek end
        }

        return tMap;

    }

    /**
     * The int casts truncate toward zero, for example −2.7 becomes −2, so estimated rectangles can
     * shift by up to one pixel.
     */
    static Rect CGRectMake(double x,double y,double w,double h){
        return  new Rect((int)x,(int)y,(int)w,(int)h);
    }
    /**
     * The coordinates are truncated to int before being stored in Point's double fields, so
     * centres are whole numbers.
     */
    static Point CGPointMake(double x,double y){
        return  new Point((int)x,(int)y);
    }
    static Size CGSizeMake(double w,double h){
        return  new Size(w,h);
    }
    /**
     * Reads back one part of getOpenCVDetectedResult's JSON, which holds x, y, w and h.
     */
    static Rect rectFromJSON(JSONObject json){
        return  new Rect(json.getInt("x"),json.getInt("y"),json.getInt("w"),json.getInt("h"));
    }

    /**
     * OpenCV's Rect.empty is true when width or height is ≤ 0, which covers the Rect(0,0,0,0)
     * placeholders used for absent parts.
     */
    static boolean CGRectIsNull(Rect rect){
        return rect.empty();
    }

    /**
     * Detects the source face twice, measures the eye-line angle each time, and rotates the image
     * at rotatePath by the difference. It then crops the face from that rotated image, scales it
     * and the tminePath image to fit the source face box, combines them with getCanvasMask, and
     * draws the result onto a new canvas the size of the source image.
     */
    public static Bitmap imageChangeFace(String srcPath, String tminePath, String rotatePath){
        JSONObject originFaces = OpencvJni.getInstance().getOpenCVDetectedResult("all",null,srcPath,"");
        Rect face = rectFromJSON(originFaces.getJSONObject("face"));
        Rect leye = rectFromJSON(originFaces.getJSONObject("leye"));
        Rect reye = rectFromJSON(originFaces.getJSONObject("reye"));
        Point leyeCenter = CGPointMake(leye.x+leye.width/2,leye.y+leye.height/2);
        Point reyeCenter = CGPointMake(reye.x+reye.width/2,reye.y+reye.height/2);
        // atan of the eye-line slope gives its angle in radians, within (−π/2, π/2); equal centre
        // x values make the quotient infinite.
        double ago0 = Math.atan((reyeCenter.y - leyeCenter.y)/(reyeCenter.x - leyeCenter.x));

        Bitmap srcImage = getBitmapFromPath(srcPath);

        JSONObject originFaces2 = OpencvJni.getInstance().getOpenCVDetectedResult("all",null,srcPath,"");
        Rect face2 = rectFromJSON(originFaces2.getJSONObject("face"));
        Rect leye2 = rectFromJSON(originFaces2.getJSONObject("leye"));
        Rect reye2 = rectFromJSON(originFaces2.getJSONObject("reye"));
        Point leyeCenter2 = CGPointMake(leye2.x+leye2.width/2,leye2.y+leye2.height/2);
        Point reyeCenter2 = CGPointMake(reye2.x+reye2.width/2,reye2.y+reye2.height/2);
        double ago = Math.atan((reyeCenter2.y - leyeCenter2.y)/(reyeCenter2.x - leyeCenter2.x));

        Bitmap rotateImage = getBitmapFromPath(rotatePath);
        Bitmap newImage = rotateImage(rotateImage,Math.toDegrees(ago-ago0));
        HashMap<String,Rect> rfaceRect =  getInstance().bitmapGetDetectedRect("face", newImage, null);
        Rect rface = rfaceRect.get("face");

        // createBitmap throws IllegalArgumentException if the crop extends beyond the rotated
        // image.
        Bitmap thesrcImage = Bitmap.createBitmap(newImage, rface.x, rface.y, rface.width, rface.height);//从合成图片中裁剪出“抠”的图；
        // The smaller ratio makes the crop fit inside the face box. Example: box 120×150, crop
        // 200×200 gives min(0.6, 0.75) = 0.6.
        double  sratio = Math.min(face.width*1.0/rface.width, face.height*1.0/rface.height);
        thesrcImage = zoomImage(thesrcImage,sratio);

        Bitmap minneImage = getBitmapFromPath(tminePath);
        int width = minneImage.getWidth();
        int height = minneImage.getHeight();
        double  ratio = Math.min(face.width*1.0/width, face.height*1.0/height);
        minneImage = zoomImage(minneImage,ratio);

        // The combined image takes its size from the scaled face crop.
        Bitmap newminneImage=getCanvasMask(thesrcImage,minneImage);
        double resultW=newminneImage.getWidth();
        double resultH=newminneImage.getHeight();
        Size resultSize = CGSizeMake(resultW,resultH);

        Size imageSize = CGSizeMake( srcImage.getWidth(),srcImage.getHeight());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds=true;

        Bitmap bitmap=Bitmap.createBitmap( (int)imageSize.width, (int)imageSize.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(4095);

        options.inJustDecodeBounds = false;

        canvas.drawBitmap(newminneImage,
                null,
                new android.graphics.Rect( face.x,face.y,face.x + face.width, face.y + face.height),
                new Paint());

        return bitmap;
    }

    /**
     * Returns a bitmap the size of canvasImage. maskImage is stretched to that size and drawn
     * first, then canvasImage is drawn with DST_IN, so the result keeps the stretched mask's
     * pixels multiplied by canvasImage's alpha. Both inputs are left untouched.
     */
    public static Bitmap getCanvasMask(Bitmap canvasImage, Bitmap maskImage){
        Bitmap bitmap=Bitmap.createBitmap( canvasImage.getWidth(), canvasImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Bitmap scaledMask = Bitmap.createScaledBitmap(maskImage, canvasImage.getWidth(),canvasImage.getHeight(),true);
        canvas.drawBitmap(scaledMask,0,0,null);
        canvas.drawBitmap(canvasImage, 0, 0, mPaint);
        mPaint.setXfermode(null);

        return  bitmap;
    }

    /**
     * angle is in degrees, and a positive value turns counter-clockwise as OpenCV defines it. The
     * output grows to the bounding box of the rotated image: example 100×50 at 90° becomes 50×100.
     */
    public static Bitmap rotateImage(Bitmap bitmap, double angle){
        Mat srcmat = bitmap2Mat(bitmap);

        //角度转弧度
        double radian = (Math.PI * angle)/180.0;
        //计算旋转后图片长宽
        double sin = Math.sin(radian), cos = Math.cos(radian);
        int width = srcmat.width(), height = srcmat.height();
        int newWidth = (int) (height * Math.abs(sin) + width * Math.abs(cos));
        int newHeight = (int) (width * Math.abs(sin) + height * Math.abs(cos));

        Mat dstMat = new Mat(newHeight, newWidth, srcmat.type());      //旋转后图形	Mat (Height,Width)
        Mat rotateMat = Imgproc.getRotationMatrix2D(new Point(srcmat.cols() / 2, srcmat.rows() / 2), angle, 1.0f);
        MemeLog.d(rotateMat.dump());
        double[] shiftX=  rotateMat.get(0,2);
        // Shifts the matrix's translation by half the growth in each axis so the rotated image is
        // centred in the larger output instead of clipped; the halves use integer division.
        double newShiftX = shiftX[0] + (newWidth-width)/2;
        rotateMat.put(0,2,newShiftX);

        double[] shiftY=  rotateMat.get(1,2);
        double newShiftY = shiftY[0] + (newHeight-height)/2;
        rotateMat.put(1,2,newShiftY);
        // Pixels not covered by the source get warpAffine's default constant border of zero, which
        // is transparent in the 4-channel Mat.
        Imgproc.warpAffine(srcmat, dstMat, rotateMat, dstMat.size(), Imgproc.INTER_CUBIC | Imgproc.WARP_FILL_OUTLIERS);

        return mat2Bitmap(dstMat);
    }


    /**
     * Scales both axes by the same factor; example 200×100 at 0.5 gives about 100×50, with
     * filtering switched on.
     */
    public static Bitmap zoomImage(Bitmap bgimage, double scale) {
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float)scale,(float)scale);
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int)width,(int)height, matrix, true);
        return bitmap;
    }


    /**
     * Returns null and prints the stack trace when the asset cannot be opened or decoded; the
     * finally block always closes the stream.
     */
    public static Bitmap getBitmapFromAssets(String assetspath) {
        AssetManager am = AppImpl.getAppContext().getResources().getAssets();

        InputStream is = null;
        Bitmap image = null;
        try {
            is = am.open(assetspath);

            image = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != is) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return image;
    }

    /**
     * 根据换质模板文件，生成换脸套图内容；
     */
    public static Bitmap faceSwappingwithTemplate(Bitmap minStatic,String assetsPath){

        String realPath = assetsPath + "/config.json";
        String jsonstr = Utils.getContentFromAssetsFile(AppImpl.getAppContext(), realPath);

        JSONObject tData = new JSONObject();
        try {
            // If parsing fails, tData stays an empty object, so the getString calls below find no
            // keys.
            tData = JSONObject.fromObject(jsonstr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String canvasName = tData.getString("src");
        String maskName = tData.getString("mask");
        Bitmap canvasImage = getBitmapFromAssets(assetsPath + "/" + canvasName );
        Bitmap maskImage = getBitmapFromAssets(assetsPath + "/" + maskName );

        JSONArray roles = tData.getJSONArray("roles");

        HashMap<String,Rect>  tfaceRect = getDetectedAllRect(minStatic);
        Rect rface = tfaceRect.get("face");
        if(rface == null || rface.empty()){
            return canvasImage;
        }
        Rect rleye = tfaceRect.get("leye");
        Rect rreye = tfaceRect.get("reye");
        Point rleyeCenter = new Point(rleye.x+rleye.width/2,rleye.y+rleye.height/2);
        Point rreyeCenter = new Point(rreye.x+rreye.width/2,rreye.y+rreye.height/2);
        // Angle in radians of the user's eye line, used as the reference for every role.
        double rago = Math.atan((rreyeCenter.y - rleyeCenter.y)/(rreyeCenter.x - rleyeCenter.x));

        // bitmap is reassigned by each rotation below, so a later role starts from the image as
        // rotated for the earlier ones.
        Bitmap bitmap = minStatic;
        int rotate = tData.getInt("rotate");

        for (Object roleObj : roles) {

            JSONObject role = (JSONObject) roleObj;
            int x = role.getInt("x");
            int y = role.getInt("y");
            int width = role.getInt("width");
            int height = role.getInt("height");

            Rect facerect = new Rect(x,y,width,height);
            // Role rectangles must lie inside the mask image, or createBitmap throws.
            Bitmap theFaceMask = Bitmap.createBitmap(maskImage,   facerect.x,  facerect.y,  facerect.width,  facerect.height);
            // Bounding box of the non-transparent mask pixels within the role, in full mask
            // coordinates; only its width and height are used below.
            Rect nfacerect = getMaskImageRealRectwithLimitRect(maskImage,facerect);

            Bitmap thesrcImage = Bitmap.createBitmap(canvasImage,   facerect.x,  facerect.y,  facerect.width,  facerect.height);//从合成图片中裁剪出“抠”的图；
            thesrcImage = rotateImage(thesrcImage, -rotate);
            Bitmap theFaceMaskNew = rotateImage(theFaceMask, -rotate);

            // Turning a 90° or 270° crop upright swaps its axes, so both sizes are swapped to
            // match the upright images.
            if(rotate == 90 || rotate == 270){
                int tw = nfacerect.width;
                nfacerect.width = nfacerect.height;
                nfacerect.height = tw;

                tw = facerect.width;
                facerect.width = facerect.height;
                facerect.height = tw;

            }

            HashMap<String,Rect>  tnfaceRect = getDetectedAllRect(thesrcImage);
            Rect tnface = tnfaceRect.get("face");
            if(tnface != null && !tnface.empty()){
                Rect tnleye = tnfaceRect.get("leye");
                Rect tnreye = tnfaceRect.get("reye");
                Point tleyeCenter = new Point(tnleye.x+tnleye.width/2,tnleye.y+tnleye.height/2);
                Point treyeCenter = new Point(tnreye.x+tnreye.width/2,tnreye.y+tnreye.height/2);
                double tago = Math.atan((treyeCenter.y - tleyeCenter.y)/(treyeCenter.x - tleyeCenter.x));
                // Rotates the user image by the difference between the template face's eye angle
                // and the user's, then detects the user's face again on the result.
                double tagoabs = rago-tago;
                bitmap = rotateImage(bitmap,Math.toDegrees(tagoabs));

                HashMap<String,Rect>  tfaceRectnew = getInstance().getDetectedRect("face", bitmap,"", null);
                rface = tfaceRectnew.get("face");

                // The user's face box is scaled by how much larger the mask's opaque area is than
                // the template face, keeping the same centre. Example: mask 150 wide, template
                // face 100, user face 80 gives 120 wide, with x moved 20 left.
                double widthRatio = nfacerect.width*1.0/tnface.width;
                double heightRatio = nfacerect.height*1.0/tnface.height;
                double destWidth = widthRatio*rface.width;
                double destHeight = heightRatio*rface.height;

                double dx = (destWidth-rface.width)/2;
                double dy = (destHeight-rface.height)/2;

                rface.x = (int)(rface.x-dx);
                rface.y = (int)(rface.y-dy);
                rface.width = (int)destWidth;
                rface.height = (int)destHeight;
            }

            // This crop must fit inside the rotated user image, or createBitmap throws.
            thesrcImage = Bitmap.createBitmap(bitmap,   rface.x,  rface.y,  rface.width,  rface.height);//从合成图片中裁剪出“rect”的图；

            // 1/max scales the crop to fit inside the role box. Example: crop 240×300 with role
            // 120×100 gives max(2,3) = 3, so 1/3 and 80×100.
            double fratio = Math.max(rface.width*1.0/facerect.width,rface.height*1.0/facerect.height);
            fratio = 1/fratio;
            thesrcImage = zoomImage(thesrcImage,fratio);

            rface.width = thesrcImage.getWidth();
            rface.height = thesrcImage.getHeight();

            // Uses the upright mask crop as the output frame, filled with the scaled user face
            // wherever the mask has alpha.
            Bitmap newminneImage=getCanvasMask(theFaceMaskNew,thesrcImage);
            // Turns the masked face back to the template's orientation before it is drawn.
            newminneImage=rotateImage(newminneImage,rotate);
            Size resultSize = CGSizeMake(newminneImage.getWidth(),newminneImage.getHeight());
            Size imageSize = CGSizeMake( canvasImage.getWidth(),canvasImage.getHeight());

            //最终输出图 newminneImage；
            Bitmap composite = Bitmap.createBitmap((int)imageSize.width, (int)imageSize.height, Bitmap.Config.ARGB_8888);
            //画布
            Paint paint = new Paint();
            paint.setAntiAlias(true);//设置抗锯齿
            paint.setDither(true);//设置图像的抖动处理
            Canvas canvas = new Canvas(composite);//Bitmap生成一个canvas对象，这样就可以在上面进行绘画了

            //背景图
            canvas.drawColor(4095);

            //底图
            canvas.drawBitmap(canvasImage,
                    null,
                    new android.graphics.Rect( 0,0 , (int) imageSize.width, (int) imageSize.height ),
                    paint);

            canvas.drawBitmap(newminneImage,
                    null,
                    new android.graphics.Rect( x,y , (int) resultSize.width + x, (int) resultSize.height + y ),
                    paint);

            // The composited result becomes the base for the next role and, after the last role,
            // the return value.
            canvasImage = composite;

        }

        return canvasImage;
    }

    /**
     * Gives the same face, eye, nose and mouth detection as the "all" case of
     * getOpenCVDetectedResult, but works directly from a bitmap, with the empty path never read.
     * It returns the completed Rect map, not JSON.
     */
    public static HashMap<String,Rect> getDetectedAllRect(Bitmap originBitmap){

        HashMap<String,Rect> allRect = new HashMap<String,Rect>();
        HashMap<String,Rect> faceRect = getInstance().getDetectedRect("face",originBitmap, "", null);
        Rect face = faceRect.get("face");

        HashMap<String,Rect> eyeRect = getInstance().getDetectedRect("eye",originBitmap, "", face);
        HashMap<String,Rect> noseRect = getInstance().getDetectedRect("nose",originBitmap,  "", face);
        HashMap<String,Rect> mouthRect = getInstance().getDetectedRect("mouse",originBitmap,  "", face);

        allRect.putAll(faceRect);
        allRect.putAll(eyeRect);
        allRect.putAll(noseRect);
        allRect.putAll(mouthRect);

        //手动中表中额 定位
        allRect = manualFix(allRect);
        return allRect;
    }

    /**
     * Scans the alpha channel (index 3 of the RGBA Mat) inside limitRect and returns the bounding
     * box of non-transparent pixels. Width and height are right minus left and bottom minus top:
     * opaque columns 10 to 19 give width 9. A fully transparent region gives Rect(0,0,0,0).
     * limitRect must lie inside the image.
     */
    public static Rect getMaskImageRealRectwithLimitRect(Bitmap maskImage, Rect limitRect){

        Mat newMat = bitmap2Mat(maskImage);
        int edge_top = 0,edge_left = 0, edge_bottom = 0, edge_right = 0;
        boolean found = false;

        //在限定区域内查找 alpha 不为0 的像素边界
        for(int y = limitRect.y; y < limitRect.y + limitRect.height; y++) {
            for(int x = limitRect.x; x < limitRect.x+limitRect.width; x++) {

                int alpha = (int)newMat.get(y,x)[3];
                if(alpha != 0){
                    // The first hit sets every edge, and min and max are applied after it.
                    if(!found){
                        edge_left = x;
                    }else{
                        edge_left = Math.min(edge_left, x);
                    }

                    if(!found){
                        edge_top = y;
                    }else{
                        edge_top = Math.min(edge_top, y);
                    }

                    if(!found){
                        edge_right = x;
                    }else{
                        edge_right = Math.max(edge_right, x);
                    }

                    if(!found){
                        edge_bottom = y;
                    }else{
                        edge_bottom = Math.max(edge_bottom, y);
                    }
                    found = true;
                }

            }

        }
        return new Rect(edge_left, edge_top, edge_right-edge_left, edge_bottom- edge_top);
    }

    /**
     * Converts both bitmaps to 4-channel Mats and hands them to DLibJni.clearTiBackground, then
     * converts the Mat it returns back into a bitmap. The 3-channel checks only convert when a Mat
     * has three channels, and bitmap2Mat always produces four.
     */
    public static Bitmap clearTiBackgroundwithOriginalImage(Bitmap backgroundBitmap,Bitmap originalBitmap){

        Mat bgmat = bitmap2Mat(backgroundBitmap);
        Mat om = bitmap2Mat(originalBitmap);

        if(bgmat.channels() == 3){
            Imgproc.cvtColor(bgmat, bgmat, Imgproc.COLOR_BGR2BGRA);
        }

        if(om.channels() == 3){
            Imgproc.cvtColor(om, om, Imgproc.COLOR_BGR2BGRA);
        }

        DLibJni dJni = DLibJni.getInstance();

        Mat fgm = dJni.clearTiBackground(bgmat,om);

         return mat2Bitmap(fgm);

    }


}
