/*
 * Lets the user frame part of an image, rotate or mirror it, and give it a shaped, outlined crop,
 * then renders the crop and hands it back through the callback controller. onAttached restores the
 * mask and stroke settings and reads the arguments. setRootView wires the buttons and calls
 * loadBitmap, which loads the image in the background and runs cropUpdater to place a centered
 * default highlight on the main thread. Transforms replace sourceBitmap and rerun cropUpdater,
 * mask changes swap the highlight in place, and accept renders and dispatches the result through
 * saveResult.
 */
package eu.janmuller.android.simplecropimage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.view.ColorPicker;
import com.github.clans.fab.FloatingActionMenu;

import java.util.concurrent.Callable;

import app.dialog.AlertDialogFragment;
import app.storage.PopupMenu;
import app.segment.FragmentBuilder;
import app.segment.Segment;

public class CropImageActivity extends Segment implements View.OnClickListener,
        Dimmable, PopupMenu.OnItemClickListener, FloatingActionMenu.OnMenuToggleListener {

    private CropImageView cropImageView;
    /**
     * Focused highlight whose rectangle and shape drive rendering. It is set on the main thread
     * once cropUpdater's posted step finds exactly one highlight, and it is replaced by
     * setCropMask.
     */
    HighlightView currentHighlight;
    /**
     * Working image. loadBitmap fills it only while it is null, and transformBitmap swaps in each
     * rotated or mirrored copy.
     */
    private Bitmap sourceBitmap;
    private Uri imageUri;
    /**
     * Aspect ratio terms; a zero in either one means the crop is not tied to a ratio.
     */
    private int aspectX;
    private int aspectY;
    /**
     * Shape code read by createCropHighlight; it is persisted in onPause and restored in
     * onAttached.
     */
    private int cropMask;

    /**
     * Requested output size in pixels; renderCroppedBitmap resizes only when both are nonzero.
     */
    private int outputX;
    private int outputY;
    /**
     * Outline width in dp, 0 to 10 from the seek bar; 0 draws no outline.
     */
    private int strokeWidth;
    private int strokeColor;
    private boolean scaleUpIfNeeded = true;
    /**
     * True scales the crop to the output size; false centers it unscaled on an output-sized
     * canvas. onAttached defaults it to true whenever arguments exist.
     */
    private boolean scaleOutput;
    /**
     * Set once saveResult gets past its null check, so later accepts do nothing; isEnabled reports
     * it.
     */
    boolean resultSaved;


    /**
     * Builds the default centered highlight for the current sourceBitmap. run() is called from
     * loadBitmap's background task as well as from transformBitmap, so the highlight work itself
     * is posted to the main thread.
     */
    private Runnable cropUpdater = new Runnable() {
        Matrix imageMatrix;
        float scale = 1F;

        private void computeCrop() {
            final HighlightView hv = createCropHighlight();

            final int width = sourceBitmap.getWidth();
            final int height = sourceBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // Shrink the default size to 4/5 of the shorter side when the output is small
            int cropWidth = Math.min(width, height);
            int size = Math.min(outputX, outputY);
            // Example: a 1000x800 image with 192x192 output gives cropWidth 800; 192 < 400, so it
            // becomes 640. With no output size (0), the shrink applies unless the shorter side is
            // under 2.
            if (size < cropWidth / 2) {
                cropWidth = cropWidth * 4 / 5;
            }

            int cropHeight = cropWidth;

            // The larger term keeps its side and the other side shrinks, with integer truncation:
            // 16:9 turns 640x640 into 640x360, and 1:1 leaves it unchanged.
            if (aspectX != 0 && aspectY != 0) {
                if (aspectX > aspectY) {
                    cropHeight = cropWidth * aspectY / aspectX;
                } else {
                    cropWidth = cropHeight * aspectX / aspectY;
                }
            }

            // Centers the box: 640x640 in a 1000x800 image puts the corner at (180, 80). Neither
            // side exceeds the shorter image side, so the offsets stay non-negative.
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            hv.mapRect(imageMatrix, imageRect, cropRect, aspectX != 0 && aspectY != 0);
            // Clearing first leaves exactly one highlight, which the posted step needs before it
            // can adopt it as currentHighlight.
            cropImageView.highlightViews.clear();
            cropImageView.addHighlightView(hv);
        }

        @Override
        public void run() {
            imageMatrix = cropImageView.getImageMatrix();

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    computeCrop();
                    cropImageView.invalidate();
                    if (cropImageView.highlightViews.size() == 1) {
                        currentHighlight = cropImageView.highlightViews.get(0);
                        currentHighlight.setFocus(true);
                    }
                }
            };

            scale = 1F / scale;
            // Posting keeps highlight creation and invalidate on the main thread, even when run()
            // was called from a background task.
            TaskExecutor.INSTANCE.runOnMain(r);
        }
    };


    /**
     * Loads the image off the main thread, then reports back in the callback. On success the
     * bitmap goes to the view; on failure the error is logged and the segment closes.
     */
    private void loadBitmap() {
        host.utils.runInBackground(manager.activity.getFragmentManager(),
                null, new Callable<Object>() {
                    @Override
                    public Object call() {
                        // A bitmap already held is reused, so calling this again keeps the
                        // current, possibly transformed image.
                        if (sourceBitmap == null)
                            sourceBitmap = host.getDefaultLoader().loadThumbnail(imageUri, 1024);
                        if (sourceBitmap != null) {
                            // Builds the default highlight as soon as a bitmap exists; the
                            // highlight step itself runs later on the main thread.
                            cropUpdater.run();
                        }
                        return null;
                    }

                }, new TaskExecutor.Callback<Object>() {
                    @Override
                    public void accept(Object value) {
                        if (sourceBitmap != null) {
                            cropImageView.setBitmap(sourceBitmap, true);
                        } else {
                            host.logger.error(this, "Fail to obtain bitmap from provided uri");
                            manager.close(null);
                        }
                    }
                }
        );
    }

    @Override
    public void onItemClick(int itemId) {
        // Ids match the transform menu built in onClick: 1 rotates by +90 degrees, 2 by -90.
        if (itemId == 1 || itemId == 2) {
            Matrix matrix = new Matrix();
            matrix.postRotate(itemId == 2 ? -90f : 90f);
            transformBitmap(matrix);
        }
        if (itemId == 3 || itemId == 4) {
            Matrix matrix = new Matrix();
            // Id 3 scales by (-1, 1), flipping left-right; id 4 scales by (1, -1), flipping
            // top-bottom. Other ids do nothing.
            float dir = itemId == 3 ? 1f : -1f;
            matrix.preScale(-dir, dir);
            transformBitmap(matrix);
        }

    }

    @Override
    public void onClick(View v) {
        // Each of the four buttons opens its own popup; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.button_imageTransform: {
                PopupMenu popupMenu = new PopupMenu(v.getContext(), MainPrefsFragment.isDarkTheme(v.getContext()));
                popupMenu.addHeader(host.getString(R.string.EditIcon_ImageTransformation));
                popupMenu.addItem(1, manager.resolveResourceId(R.attr.ic_clockwise), host.getString(R.string.EditIcon_RotateClockwise));
                popupMenu.addItem(2, manager.resolveResourceId(R.attr.ic_counterclockwise), host.getString(R.string.EditIcon_RotateCounterClockwise));
                popupMenu.addItem(3, manager.resolveResourceId(R.attr.ic_mirror_horizontal), host.getString(R.string.EditIcon_MirrorHorizontal));
                popupMenu.addItem(4, manager.resolveResourceId(R.attr.ic_mirror_vertical), host.getString(R.string.EditIcon_MirrorVertical));
                popupMenu.setOnItemClickListener(this);
                popupMenu.showNextTo(v);
                break;
            }
            case R.id.button_strokeParam: {
                showStrokeDialog(v);
                break;
            }
            case R.id.button_cropMask: {
                PopupMenu popupMenu = new PopupMenu(v.getContext(), MainPrefsFragment.isDarkTheme(v.getContext()));
                popupMenu.addHeader(host.getString(R.string.EditIcon_CropMask));

                View cropMaskView = manager.activity.getLayoutInflater().inflate(R.layout.view_editicon_cropmask, popupMenu.getContainer(), false);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The mask code comes from each shape view's tag, which must be an integer
                        // string or parseInt throws. The id list below only attaches this
                        // listener, so its order carries no meaning.
                        int cropMaskId = Integer.parseInt(v.getTag().toString());
                        setCropMask(cropMaskId);
                        popupMenu.dismiss();
                    }
                };
                int[] ids = {
                        R.id.image_cropMask_rectangle,
                        R.id.image_cropMask_roundRect,
                        R.id.image_cropMask_circle,
                        R.id.image_cropMask_pentagon,
                        R.id.image_cropMask_hexagon,
                        R.id.image_cropMask_star,
                        R.id.image_cropMask_triangle,
                        R.id.image_cropMask_astra,
                        R.id.image_cropMask_rhombus
                };
                for (final int id : ids) {
                    cropMaskView.findViewById(id).setOnClickListener(listener);
                }
                popupMenu.addViewItem(cropMaskView);
                popupMenu.showNextTo(v);
                break;
            }
            case R.id.button_preview: {
                PopupMenu popupMenu = new PopupMenu(v.getContext(), MainPrefsFragment.isDarkTheme(v.getContext()));
                popupMenu.addHeader(host.getString(R.string.EditIcon_IconPreview));

                View previewView = manager.activity.getLayoutInflater().inflate(R.layout.view_editicon_preview, popupMenu.getContainer(), false);
                ImageView imageView1x = previewView.findViewById(R.id.image_1x);
                // This local shadows the field: it holds the freshly rendered crop, shown at 1x
                // here and at double size below.
                Bitmap sourceBitmap = renderCroppedBitmap();
                imageView1x.setImageBitmap(sourceBitmap);

                ImageView imageView2x = previewView.findViewById(R.id.image_2x);
                Bitmap scaledBitmap = host.utils.transformBitmap(new Matrix(), sourceBitmap, sourceBitmap.getWidth() * 2, sourceBitmap.getHeight() * 2, true);
                imageView2x.setImageBitmap(scaledBitmap);

                popupMenu.addViewItem(previewView);
                popupMenu.showNextTo(v);
                break;
            }
            default:
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void showStrokeDialog(View v) {
        final PopupMenu popupMenu = new PopupMenu(v.getContext(), MainPrefsFragment.isDarkTheme(v.getContext()));
        popupMenu.addHeader(host.getString(R.string.EditIcon_StrokeWidth));

        View strokeWidthView = manager.activity.getLayoutInflater().inflate(R.layout.view_editicon_strokewidth, popupMenu.getContainer(), false);

        final TextView valueText = strokeWidthView.findViewById(R.id.text_main);
        SeekBar seekBar = strokeWidthView.findViewById(R.id.seekBar);
        valueText.setText(strokeWidth + "dp");
        // Caps the outline at 10 dp; the saved width becomes the starting position.
        seekBar.setMax(10);
        seekBar.setProgress(strokeWidth);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                strokeWidth = progress;
                valueText.setText(progress + "dp");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        popupMenu.addViewItem(strokeWidthView);

        //Основной вид для Stroke
        View strokeColorView = manager.activity.getLayoutInflater().inflate(R.layout.view_editicon_strokecolor, popupMenu.getContainer(), false);

        RelativeLayout groupMain = strokeColorView.findViewById(R.id.group_main);
        final ColorPicker colorPicker = new ColorPicker(manager.activity);
        colorPicker.setColor(strokeColor, false);
        colorPicker.listener = new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(ColorPicker colorPicker) {
                strokeColor = colorPicker.getColor();
            }
        };
        // -1 is MATCH_PARENT, so the picker fills the group in both directions.
        groupMain.addView(colorPicker, new RelativeLayout.LayoutParams(-1, -1));

        popupMenu.addViewItem(strokeColorView);
        popupMenu.showNextTo(v);
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final int menuRes = R.menu.crop_image;
        inflater.inflate(menuRes, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Changing the shape keeps the user's framing: a highlight of the new shape copies its
     * geometry from the old one and replaces it as the only highlight. Picking the current shape
     * again does nothing.
     */
    private void setCropMask(int cropMask) {
        if (this.cropMask != cropMask) {
            this.cropMask = cropMask;
            HighlightView oldHighlight = currentHighlight;
            currentHighlight = createCropHighlight();
            currentHighlight.copyFrom(oldHighlight);
            cropImageView.highlightViews.clear();
            cropImageView.addHighlightView(currentHighlight);
            cropImageView.invalidate();
            currentHighlight.setFocus(true);
        }
    }

    /**
     * Describes how this segment is created: its tag, segment class and the segment_cropimage root
     * layout.
     */
    public static FragmentBuilder createFragmentInfo() {
        FragmentBuilder info = new FragmentBuilder();
        info.setTag("SegmentCropImage");
        info.setSegmentClass(CropImageActivity.class);
        info.setMainSegmentName("SegmentCropImage");
        info.setRootLayoutId(R.layout.segment_cropimage);
        return info;
    }

    /**
     * Shows the help text in a dialog; it is called from the help menu item and on the first
     * opening.
     */
    private void showHelp() {
        AlertDialogFragment viewIconHelp = new AlertDialogFragment();
        viewIconHelp.setTitle(host.getString(R.string.ALUtilities_gen_Help));
        viewIconHelp.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
        viewIconHelp.setMessage(host.getString(R.string.EditIcon_HelpMessage));
        viewIconHelp.show(manager.getFragmentManager(), null);
    }

    /**
     * Copies the highlight's rectangle of sourceBitmap into the bitmap the highlight creates, and
     * lets the highlight draw its shape and optional outline. It then fits the result to the
     * output size when one is set. Returns null when the highlight yields no bitmap.
     */
    private Bitmap renderCroppedBitmap() {
        Rect rect = currentHighlight.getCropRect();
        int width = rect.width();
        int height = rect.height();
        Bitmap croppedBitmap = currentHighlight.createCropBitmap();

        if (croppedBitmap == null)
            return null;

        Canvas canvas = new Canvas(croppedBitmap);
        Rect dstRect = new Rect(0, 0, width, height);
        // The crop rect is the source region of sourceBitmap, so it is in that bitmap's pixel
        // coordinates.
        canvas.drawBitmap(sourceBitmap, rect, dstRect, null);
        Paint strokePaint = null;
        if (strokeWidth != 0) {
            strokePaint = new Paint();
            strokePaint.setColor(strokeColor);
            // The width is scaled against the crop so that, after shrinking to outputX, the
            // outline is about 2 x strokeWidth dp. Example: a crop 600 wide, outputX 192 and width
            // 3 give 3600 / 192 = 18 (integer division), which applyDimension then converts from
            // dp to pixels. Without an output width it is simply 2 x strokeWidth.
            float strokeWidthPx = outputX != 0 ? width * 2 * strokeWidth / outputX : 2 * strokeWidth;
            strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthPx, host.context.getResources().getDisplayMetrics()));
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
        }
        // The paint is null when strokeWidth is 0.
        currentHighlight.drawToBitmap(croppedBitmap, strokePaint);

        if (outputX != 0 && outputY != 0) {
            if (scaleOutput) {
                Matrix m = new Matrix();
                Bitmap result = host.utils.transformBitmap(m, croppedBitmap, outputX, outputY, scaleUpIfNeeded);
                // The source is recycled only when a different bitmap came back, so the result
                // itself is never freed.
                if (croppedBitmap != result) {
                    croppedBitmap.recycle();
                }
                croppedBitmap = result;
            } else {
                Bitmap b = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
                Canvas canvas1 = new Canvas(b);

                Rect src = new Rect(0, 0, width, height);
                Rect dst = new Rect(0, 0, outputX, outputY);

                // Example: a 300x200 crop into 192x192 gives dx 54 and dy 4, so the source is
                // trimmed to its middle 192x192. A 100x100 crop gives dx -46, so the destination
                // shrinks to 46..146 and the crop sits centered without scaling.
                int dx = (src.width() - dst.width()) / 2;
                int dy = (src.height() - dst.height()) / 2;

                // If the srcRect is too big, use the center part of it.
                src.inset(Math.max(0, dx), Math.max(0, dy));

                // If the dstRect is too big, use the center part of it.
                dst.inset(Math.max(0, -dx), Math.max(0, -dy));

                // Draw the cropped bitmap in the center
                canvas1.drawBitmap(croppedBitmap, src, dst, null);

                // The crop has already been copied into b, and nothing else refers to it.
                croppedBitmap.recycle();

                croppedBitmap = b;
            }
        }
        return croppedBitmap;
    }

    /**
     * Codes 3 to 8 map to polygon variants 0 to 5; 0 and any unlisted code fall back to a
     * rectangle.
     */
    private HighlightView createCropHighlight() {
        switch (cropMask) {
            case 1:
                return new RoundedHighlightView(cropImageView);
            case 2:
                return new CircleHighlightView(cropImageView);
            case 3:
                return new PolygonHighlightView(cropImageView, 0);
            case 4:
                return new PolygonHighlightView(cropImageView, 1);
            case 5:
                return new PolygonHighlightView(cropImageView, 2);
            case 6:
                return new PolygonHighlightView(cropImageView, 3);
            case 7:
                return new PolygonHighlightView(cropImageView, 4);
            case 8:
                return new PolygonHighlightView(cropImageView, 5);
        }
        return new RectHighlightView(cropImageView);
    }

    private void saveResult() {
        // resultSaved is set before rendering, so a null render or an exception still blocks a
        // second attempt. Nothing happens before a highlight exists.
        if (resultSaved) return;

        if (currentHighlight == null)
            return;
        resultSaved = true;

        Bitmap croppedBitmap = renderCroppedBitmap();
        if (croppedBitmap == null) return;

        Bundle myExtras = arguments;
        // Data is returned only when the caller passed a "data" parcelable or set RETURN_DATA;
        // otherwise nothing is dispatched and the segment stays open.
        if (myExtras != null && (myExtras.getParcelable("data") != null
                || myExtras.getBoolean(Extra.RETURN_DATA))) {
            CallbackController b = manager.getCallbackController();
            // The crop goes into the controller bundle under "data"; the bundle is then dispatched
            // under the fixed key and the segment closes.
            b.getBundle().putParcelable("data", croppedBitmap);
            b.withBundle(arguments);
            b.dispatch("ee6778a2-6cfa-450d-9bb5-d6e44bc10975");
            manager.close(null);
        }
    }

    /**
     * Applies the matrix to a filtered copy of sourceBitmap, shows that copy, and reruns
     * cropUpdater, so the selection resets to the centered default in the current shape.
     */
    private void transformBitmap(Matrix matrix) {
        Bitmap oldBitmap = sourceBitmap;
        Bitmap bitmap = sourceBitmap;
        sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        RotatedBitmap newBitmap = new RotatedBitmap(sourceBitmap);
        cropImageView.setRotatedBitmap(newBitmap, true);
        cropUpdater.run();
        // createBitmap can return its input unchanged; the old bitmap is recycled only when a new
        // one was made.
        if (oldBitmap != sourceBitmap) {
            oldBitmap.recycle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        host.preferences.edit()
                .putInt("d1464fcb-2463-4611-867a-390d69f08293", cropMask)
                .putInt("61238a25-ec57-41fc-a2c2-7950c619f6d6", strokeWidth)
                .putInt("df1daa6a-3c3f-47da-a18c-fae4e347ef7e", strokeColor)
                .apply();
    }

    @Override
    public boolean isEnabled() {
        return resultSaved;
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_accept: {
                try {
                    saveResult();
                } catch (Exception e) {
                    manager.close(null);
                }
                return true;
            }
            case R.id.action_help:
                showHelp();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        cropMask = host.preferences.getInt("d1464fcb-2463-4611-867a-390d69f08293", 0);
        strokeWidth = host.preferences.getInt("61238a25-ec57-41fc-a2c2-7950c619f6d6", 0);
        strokeColor = host.preferences.getInt("df1daa6a-3c3f-47da-a18c-fae4e347ef7e", Color.BLACK);

        final Bundle extras = arguments;
        if (extras != null) {
            imageUri = extras.getParcelable("image-path");
            if (extras.containsKey(Extra.ASPECT_X) && extras.get(Extra.ASPECT_X) instanceof Integer) {
                aspectX = extras.getInt(Extra.ASPECT_X);
            } else {
                throw new IllegalArgumentException("aspect_x must be integer");
            }
            if (extras.containsKey(Extra.ASPECT_Y) && extras.get(Extra.ASPECT_Y) instanceof Integer) {
                aspectY = extras.getInt(Extra.ASPECT_Y);
            } else {
                throw new IllegalArgumentException("aspect_y must be integer");
            }

            outputX = extras.getInt(Extra.OUTPUT_X);
            outputY = extras.getInt(Extra.OUTPUT_Y);
            scaleOutput = extras.getBoolean(Extra.SCALE, true);
            scaleUpIfNeeded = extras.getBoolean(Extra.SCALE_UP_IF_NEEDED, true);
        }

    }

    @Override
    public void onMenuToggle(boolean expand) {
        host.preferences.putBoolean("6830b8fa-7972-4938-a0f7-fc6d84732529", expand);
        FloatingActionMenu fam = this.findView(R.id.fab_menu);
        fam.getMenuIconView()
                .setImageResource(expand ? R.drawable.ic_action_fab_close : R.drawable.ic_action_fab_edit);
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);

        cropImageView = rootView.findViewById(R.id.image);
        cropImageView.setCropInterface(this);
        cropImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        int[] res = {R.id.button_imageTransform, R.id.button_cropMask, R.id.button_strokeParam, R.id.button_preview};
        for (int id : res) {
            rootView.findViewById(id).setOnClickListener(this);
        }

        final int timeout = 400000;
        host.utils.checkFreeSpace(timeout);
        loadBitmap();

        FloatingActionMenu menu = this.findView(R.id.fab_menu);
        boolean isExpanded = host.preferences.getBoolean("6830b8fa-7972-4938-a0f7-fc6d84732529", true);
        menu.setIconAnimated(false);
        // The saved state defaults to expanded and is applied without animation. The listener is
        // attached afterwards, so restoring the state cannot trigger it.
        if (isExpanded)
            menu.open(false);
        else
            menu.close(false);
        menu.setOnMenuToggleListener(this);

        // Show the help dialog on the first opening
        if (host.utils
                .isFirstTime("9667e523-17c9-4088-93b5-3ff56fb67da0")) {
            showHelp();
        }
    }

    /**
     * Argument keys read in onAttached and saveResult.
     */
    public static class Extra {
        public static final String RETURN_DATA = "return-data";

        public static final String ASPECT_X = "aspectX";
        public static final String ASPECT_Y = "aspectY";
        public static final String OUTPUT_X = "outputX";
        public static final String OUTPUT_Y = "outputY";
        public static final String SCALE = "scale";

        public static final String SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
    }

}
