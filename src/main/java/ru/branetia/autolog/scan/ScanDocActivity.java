/*
 * Takes a single document photo for an expense record with the device camera and saves it as a
 * JPEG in a public external folder. onCreate fixes the target file from the expense record id and
 * the current time, and wires the shutter, zoom and back buttons. onResume opens and configures
 * the camera, and onPause releases it, so the camera is held only while the screen is in front.
 * The surface callback attaches the preview once the SurfaceView exists, and re-applies the
 * display orientation whenever the surface changes.
 */
package ru.branetia.autolog.scan;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.branetia.autolog.R;
import ru.branetia.autolog.consums.ConsumCardActivity;

public class ScanDocActivity extends AppCompatActivity {

    Camera camera;
    SurfaceView surfaceView;
    SurfaceHolder holder;
    HolderCallback holderCallback;
    Button btnTakePicture;
    Button btnZoomMinus;
    Button btnZoomPlus;
    Button btnBack;
    File photoFile;
    /**
     * Expense record id that is written into the file name and passed back to the expense card.
     */
    long consumId = 0;
    /**
     * Used only to look up camera facing and sensor orientation when rotating the preview.
     */
    final int CAMERA_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_doc);

        //Получаю id расхода
        Bundle arguments = getIntent().getExtras();
        // Without an "id" extra the expense record id stays 0 and the file name starts with "0_".
        if (arguments != null) {consumId = arguments.getLong("id");}
        //Создаю директорию, если ее нет
        File dir = Environment.getExternalStoragePublicDirectory("/AutoLog_docs/docs/consum/");
        // The folder is created here so that the picture callback can open the file without first
        // making a parent directory.
        if (!dir.exists()) {dir.mkdirs();}

        Calendar c = Calendar.getInstance();
        // The timestamp is taken once, at creation, so the name is fixed before any shot is taken.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String strDate = sdf.format(c.getTime());
        // Name has the form "<id>_yyyy-MM-dd_HH-mm-ss.jpg". For example, an id of 42 gives a name
        // starting "42_".
        String filename = Long.toString(consumId) + "_" + strDate+".jpg";
        photoFile = new File(dir, filename);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        holder = surfaceView.getHolder();
        holder.addCallback(holderCallback = new HolderCallback());

        btnTakePicture = (Button) findViewById(R.id.btnTakePicture);
        // The button's own click sound is turned off because the shutter sound is played
        // explicitly below.
        btnTakePicture.setSoundEffectsEnabled(false);
        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After one shot the shutter is hidden and only Back is offered, so each visit
                // takes at most one picture.
                btnTakePicture.setVisibility(Button.GONE);
                btnBack.setVisibility(Button.VISIBLE);
                // Only the JPEG callback is supplied. The shutter and raw callbacks are null. The
                // call returns at once, and the data arrives later in onPictureTaken.
                camera.takePicture(null, null,
                        new Camera.PictureCallback() {
                            public void onPictureTaken(byte[] data, Camera camera) {
                                try {
                                    FileOutputStream fos = new FileOutputStream(photoFile);
                                    fos.write(data);
                                    fos.close();
                                    camera.stopPreview();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // On any failure while writing, the user sees a long toast in
                                    // Russian saying the picture could not be saved.
                                    Toast.makeText(ScanDocActivity.this,
                                            "Не удалось сохранить снимок",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                // The sound plays right after the capture is requested, not when the JPEG has been
                // written.
                MediaActionSound sound = new MediaActionSound();
                sound.play(MediaActionSound.SHUTTER_CLICK);
            }
        });
        btnZoomMinus = (Button) findViewById(R.id.btnZoomMinus);
        btnZoomMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Camera.Parameters params = camera.getParameters();
                // Zoom steps down by 5 and is clamped at 0. For example, a current zoom of 3 gives
                // -2, which becomes 0.
                int curZoomValue = params.getZoom() - 5;
                if (curZoomValue < 0) { curZoomValue = 0;}
                params.setZoom(curZoomValue);
                camera.setParameters(params);

            }
        });
        btnZoomPlus = (Button) findViewById(R.id.btnZoomPlus);
        btnZoomPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Camera.Parameters params = camera.getParameters();
                int curZoomValue = params.getZoom() + 5;
                // Zoom steps up by 5 and is clamped at the driver's maximum. For example, with a
                // maximum of 30, a current zoom of 28 gives 33, which becomes 30.
                if (curZoomValue > params.getMaxZoom()) { curZoomValue = params.getMaxZoom();}
                params.setZoom(curZoomValue);
                camera.setParameters(params);

            }
        });

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no argument, Camera.open() opens the first back-facing camera. It is reopened on
        // every resume because onPause releases it.
        camera = Camera.open();

        Camera.Parameters params = camera.getParameters();
        params.setPictureFormat(ImageFormat.JPEG);
        params.setJpegQuality(100);
        params.setJpegThumbnailQuality(100);
        // Asks for the saved JPEG to be rotated a fixed 90 degrees, independent of the preview
        // orientation set in setCameraDisplayOrientation.
        params.setRotation(90);
        // Continuous picture focus is set only when the camera lists it. Otherwise the driver's
        // default focus mode stays.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera lets other apps open it. Setting the field to null avoids a second
        // release.
        if (camera!=null) {camera.release();}
        camera = null;
    }

    /**
     * Back never finishes this activity; it always starts the expense card for the same expense
     * record id, stacking a new instance.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ConsumCardActivity.class);
        intent.putExtra("id", consumId);
        startActivity(intent);
    }

    /**
     * Sizes the SurfaceView to the camera preview's aspect ratio. The preview size is swapped for
     * a portrait screen. fullScreen false fits the whole preview inside the screen. fullScreen
     * true maps the screen onto the preview and inverts that mapping, so the preview covers the
     * screen. Example: on a 1080x1920 screen, a 640x480 preview becomes 480x640. Fit uses a scale
     * of min(2.25, 3) = 2.25 and gives 1080x1440. Cover uses the inverse of min(0.444, 0.333),
     * which is 3, and gives 1440x1920.
     */
    void setPreviewSize(boolean fullScreen) {
        Display display = getWindowManager().getDefaultDisplay();
        boolean widthIsMax = display.getWidth() > display.getHeight();
        Camera.Size size = camera.getParameters().getPreviewSize();
        RectF rectDisplay = new RectF();
        RectF rectPreview = new RectF();

        // RectF экрана, соотвествует размерам экрана
        rectDisplay.set(0, 0, display.getWidth(), display.getHeight());
        // RectF first preview
        if (widthIsMax) {
            rectPreview.set(0, 0, size.width, size.height);
        } else {
            rectPreview.set(0, 0, size.height, size.width);
        }
        Matrix matrix = new Matrix();
        if (!fullScreen) {
            // START aligns the scaled rectangle to the top-left, so only its right and bottom
            // edges are used as the size.
            matrix.setRectToRect(rectPreview, rectDisplay, Matrix.ScaleToFit.START);
        } else {
            matrix.setRectToRect(rectDisplay, rectPreview, Matrix.ScaleToFit.START);
            matrix.invert(matrix);
        }
        matrix.mapRect(rectPreview);
        surfaceView.getLayoutParams().height = (int) (rectPreview.bottom);
        surfaceView.getLayoutParams().width = (int) (rectPreview.right);
    }

    /**
     * Rotates the preview to match the screen, using the sensor mounting angle. Back camera: (360
     * - screen + sensor) % 360. For example, a screen at 0 and a sensor at 90 give 450 % 360 = 90.
     * Front camera: (720 - screen - sensor) % 360. For example, a screen at 0 and a sensor at 270
     * give 90.
     */
    void setCameraDisplayOrientation(int cameraId) {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // Stays 0 for any other facing value, giving no rotation.
        int result = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            result = 360 - degrees + info.orientation;
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - degrees - info.orientation) + 360;
        }
        camera.setDisplayOrientation(result % 360);

    }

    /**
     * Connects the preview to the SurfaceView's lifecycle. It relies on onResume having opened the
     * camera before the surface is created.
     */
    class HolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {
            // The preview is stopped while the orientation is updated and the display is rebound,
            // and then restarted.
            camera.stopPreview();
            setCameraDisplayOrientation(CAMERA_ID);

            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Nothing is done here. The camera is released in onPause instead.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
}
