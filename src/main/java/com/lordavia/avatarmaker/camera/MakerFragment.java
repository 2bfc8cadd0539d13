/*
 * Runs an image editing screen built on a StickerView. The view holds a background template
 * bitmap, one reused face sticker kept below the others, and any added image or text stickers.
 * Five radio buttons choose what the grid shows: loadCategory fills the shared pathList from an
 * asset folder (plus local files for faces), and a grid click decodes the chosen image into the
 * template, the face sticker or a new sticker. Text controls and the current TextSticker are kept
 * in step in both directions. Saving renders the view to a bitmap and writes it on a background
 * AsyncTask, and permission results resume the action that asked by request code.
 */
package com.lordavia.avatarmaker.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.adapter.FontAdapter;
import com.lordavia.avatarmaker.adapter.ImagePathAdapter;
import com.lordavia.avatarmaker.activitys.CamaraActivity;
import com.lordavia.avatarmaker.activitys.MainActivity;
import com.lordavia.avatarmaker.activitys.PicListActivity;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.lordavia.avatarmaker.utils.CameraHelper2;
import com.lordavia.avatarmaker.utils.PermissionUtils;
import com.lordavia.avatarmaker.utils.ScreenUtils;
import com.lordavia.avatarmaker.view.CustomDialog;
import com.lordavia.core.channel.ChannelSettings;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MakerFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Asset folder names, used by index: 0 template, 1 face, 2 emotion, 3 sticker. Index 1 also
     * marks the only category that mixes in local files.
     */
    private String[] categories = new String[]{"template", "face", "emotion", "sticker"};

    /**
     * Its photo path is read when request 1 returns, and its state is saved and restored with the
     * instance state.
     */
    private CameraHelper2 cameraHelper;
    private InputMethodManager inputMethodManager;
    private StickerView stickerView;
    private RecyclerView elementList;
    private RecyclerView fontList;
    private EditText textInput;
    private LinearLayout addTextLayout;
    private RadioButton rbFace;
    private RadioButton rbTemplate;
    private RadioButton rbExpression;
    private RadioButton rbSticker;
    private RadioButton rbText;
    private ImageView textColorView;
    private ImageView addFaceButton;
    private ImageView templateView;
    private FrameLayout picContainer;
    private FrameLayout containerLayout;
    /**
     * imageAdapter and fontAdapter are built on pathList and fontTypefaces, so those lists are
     * cleared and refilled in place, followed by a notify call, never reassigned.
     */
    private ImagePathAdapter imageAdapter;
    private FontAdapter fontAdapter;
    /**
     * Holds asset-relative paths such as "template/name", and for the face category also absolute
     * paths of local files; code tells them apart with File.exists().
     */
    private List<String> pathList;
    private List<Typeface> fontTypefaces;
    private Typeface currentTypeface = Typeface.DEFAULT;
    /**
     * Position of the grid item last clicked or long-clicked; deleteSelectedFile reads the path at
     * this index.
     */
    private int selectedItemIndex;
    private int selectedFontIndex;
    /**
     * Colour used for new and edited text stickers and shown on the colour swatch; it starts as
     * R.color.main_text_color.
     */
    private int textColor;
    /**
     * Created once in onCreateView from the default face asset; addFaceSticker only swaps its
     * drawable, so there is only ever this one face sticker.
     */
    private DrawableSticker faceSticker;
    private String defaultTemplatePath = "template/template_00.png";
    private String defaultFacePath = "face/face_01.png";

    private SaveBitmapTask saveTask;


    /**
     * Stores the colour, applies it to the current sticker only when that sticker is a
     * TextSticker, and repaints the swatch, so the next new text sticker uses it too.
     */
    private void applyTextColor(int color) {
        textColor = color;
        Sticker sticker = stickerView.getCurrentSticker();

        if (sticker != null && sticker instanceof TextSticker) {
            ((TextSticker) sticker).setTextColor(textColor);
            stickerView.replace(sticker);
        }

        // The swatch image must be a GradientDrawable; a different drawable type in the layout
        // would fail this cast.
        GradientDrawable drawable = (GradientDrawable) textColorView.getDrawable();
        drawable.setColor(color);
    }

    /**
     * Copies a touched text sticker's state back into the controls; stickers of any other type
     * leave the controls untouched.
     */
    private void syncWithSticker(Sticker sticker) {
        if (sticker instanceof TextSticker) {
            TextSticker textSticker = (TextSticker) sticker;
            // setText fires the TextWatcher, which writes the same non-empty text back to the
            // current sticker through updateStickerText.
            textInput.setText(textSticker.getText());
            // Puts the cursor after the last character so typing continues at the end.
            textInput.setSelection(textInput.getText().length());

            int color = textSticker.getTextColor();
            if (textColor != color) {
                textColor = color;
                GradientDrawable drawable = (GradientDrawable) textColorView.getDrawable();
                drawable.setColor(color);
            }

            currentTypeface = textSticker.getTypeface();
            // indexOf compares with equals, so a typeface not in fontTypefaces gives -1, and that
            // value is passed on to the adapter and the list.
            selectedFontIndex = indexOfCurrentFont();
            fontAdapter.setSelectedPosition(selectedFontIndex);
            fontList.scrollToPosition(selectedFontIndex);
        }
    }

    /**
     * Routes a decoded grid image by the checked tab: template replaces the background, face and
     * expression both replace the face sticker's image, sticker adds a new sticker. A null bitmap,
     * or the text tab being checked, does nothing.
     */
    private void applyPickedImage(Bitmap bitmap) {
        if (bitmap != null) {

            if (rbTemplate.isChecked()) {
                // Scales to the view's measured size, ignoring aspect ratio, so the template fills
                // the whole canvas.
                Bitmap scaleImage = Bitmap.createScaledBitmap (bitmap, stickerView.getMeasuredWidth(), stickerView.getMeasuredHeight(), false);
                stickerView.setTemplate(scaleImage);
            } else if (rbFace.isChecked()) {
                addFaceSticker(bitmap);
            } else if (rbExpression.isChecked()) {
                addFaceSticker(bitmap);
            } else if (rbSticker.isChecked()) {
                DrawableSticker sticker = new DrawableSticker(new BitmapDrawable(getResources(), bitmap));
                stickerView.addSticker(sticker);
            }
        }
    }


    /**
     * Only a selected TextSticker is changed; resizeText refits its bounds to the new text before
     * replace redraws it.
     */
    private void updateStickerText(String text) {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker != null && sticker instanceof TextSticker) {
            ((TextSticker) sticker).setText(text);
            ((TextSticker) sticker).resizeText();
            stickerView.replace(sticker);
        }
    }


    /**
     * 加载类别图片列表
     */
    private void loadCategory(String category) {
        // For the face category, local files come first in reversed listFiles order, then the
        // asset images. For example, files [a, b] and asset "x.png" give [b, a, "face/x.png"].
        AssetManager assets = getResources().getAssets();
        try {
            // Cleared before any I/O, so if assets.list throws, the grid keeps only the local face
            // paths added so far.
            pathList.clear();

            if (category.equals(categories[1])) {
                File faceDir = BitmapUtils.getFaceDir(getContext());
                List<String> faceList = new ArrayList<String>();
                if (faceDir != null && faceDir.exists()) {
                    File[] filePaths = faceDir.listFiles();
                    for (File file : filePaths) {
                        faceList.add(file.getPath());
                    }
                }
                Collections.reverse(faceList);
                pathList.addAll(faceList);
            }

            String[] subImages = assets.list(category);
            for (String name : subImages) {
                String path = category + "/" + name;
                pathList.add(path);
            }

            // Notifying once after both sources are added refreshes the grid a single time.
            imageAdapter.notifyDataSetChanged();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Decodes an asset into a bitmap. An IOException is logged and gives null, and the stream is
     * only closed when opening and decoding did not throw.
     */
    private Bitmap loadAssetBitmap(String path) {
        AssetManager assets = getResources().getAssets();
        Bitmap bitmap = null;
        try {
            InputStream inputStream = assets.open(path);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    /**
     * The OK button runs a storage permission check with request code 100 and deletes at once when
     * it passes; the same code lets onRequestPermissionsResult finish the delete after a grant.
     */
    private void showDeleteConfirm() {
        CustomDialog dialog = new CustomDialog(getContext());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(getString(R.string.delete));
        dialog.setMessage(getString(R.string.dialog_text_delete));
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (PermissionUtils.checkStoragePermission(MakerFragment.this, 100)) {
                    deleteSelectedFile();
                }
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }


    /**
     * Asset paths are not files, so only local face files are deleted; after a delete the face
     * list is reloaded, which also refreshes the grid.
     */
    private void deleteSelectedFile() {
        String path = pathList.get(selectedItemIndex);
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
            loadCategory(categories[1]);
        }
    }

    private int indexOfCurrentFont() {
        return fontTypefaces.indexOf(currentTypeface);
    }


    /**
     * Typeface.DEFAULT is added before reading the font folder, so index 0 is always the default
     * font and it is still there if listing the folder fails.
     */
    private void loadFonts() {
        fontTypefaces.add(Typeface.DEFAULT);
        try {
            String[] fileList = getContext().getAssets().list("font");

            for (String name : fileList) {
                // Every file in the font asset folder is loaded in the order assets.list returns
                // them, and that order sets the positions in the font list.
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font" + "/" + name);
                fontTypefaces.add(typeface);
            }
            fontAdapter.notifyDataSetChanged();

        } catch (IOException e) {
            Log.e("MakerFragment", "读取字体失败");
        }
    }

    /**
     * Request code 101 matches the gallery branch in onActivityResult.
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 101);
    }

    /**
     * Tries the app-scheme URI first and falls back to the web URL only when no activity can
     * handle it; if neither can, the second startActivity throws.
     */
    private void openVideoTutorial() {
        Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:uR_7bAJFYMY"));
        Intent companyBrowserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=uR_7bAJFYMY"));

        try {
            startActivity(youtube);
        } catch (android.content.ActivityNotFoundException e) {
            startActivity(companyBrowserIntent);
        }
    }

    private void showColorPicker() {
        // The picker opens on the current textColor, and only OK changes it, through
        // applyTextColor.
        ColorPickerDialogBuilder.with(getContext())
                .initialColor(textColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(android.R.string.ok, new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        applyTextColor(selectedColor);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .build()
                .show();
    }

    /**
     * 保存拼图
     */
    private void saveImage() {
        // The bitmap is rendered on the calling thread before the task starts, so later edits are
        // not in the saved image.
        Bitmap bitmap = stickerView.createBitmap();

        saveTask = new SaveBitmapTask(MakerFragment.this);
        // From Honeycomb on, the thread pool executor lets this save run in parallel with other
        // AsyncTasks instead of waiting behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        } else {
            saveTask.execute(bitmap);
        }
    }

    /**
     * 保存拼图任务
     */
    private static class SaveBitmapTask extends AsyncTask<Bitmap, Integer, String> {

        /**
         * Shown in onPreExecute and dismissed in onSaved on the main thread, whether or not the
         * fragment still exists.
         */
        private ProgressDialog progressDialog;
        private WeakReference<MakerFragment> fragmentRef;
        /**
         * Used for the media scan so the background work does not need the fragment.
         */
        private Context context;

        /**
         * Only a weak reference to the fragment is kept, so the running task does not hold the
         * fragment in memory; the application's context tells the media scanner. The progress
         * dialog is created up front on the calling thread.
         */
        private SaveBitmapTask(MakerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            context = fragment.getContext().getApplicationContext();
            progressDialog = fragment.createProgressDialog(fragment.getString(R.string.saving));
        }

        protected String saveBitmap(Bitmap[] params) {
            // The file goes in the save directory under a name that BitmapUtils builds for the
            // "jpg" extension.
            File photo = new File(BitmapUtils.getSaveDir(), BitmapUtils.createFileName("jpg"));
            // null tells onSaved that the JPEG could not be written.
            if (!BitmapUtils.saveBitmap(params[0], photo.getPath())) {
                return null;
            }
            // The media scan runs only after a successful write, so the new file shows up for
            // other apps.
            BitmapUtils.scanFile(context, photo.getPath());
            return photo.getPath();
        }

        /**
         * Runs on the main thread with the saved path or null. If the fragment has been released
         * or detached, only the dialog is dismissed; otherwise the user gets a toast, and on
         * success the picture list activity opens.
         */
        protected void onSaved(String result) {
            progressDialog.dismiss();

            MakerFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getContext() == null) {
                return;
            }
            if (result == null) {
                Toast.makeText(fragment.getContext(), R.string.save_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(fragment.getContext(), R.string.save_successful, Toast.LENGTH_SHORT).show();
            fragment.getContext().startActivity(new Intent(fragment.getActivity(), PicListActivity.class));
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            return saveBitmap(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onSaved(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
    }


    /**
     * Non-cancelable, so the user cannot close it while the save is running.
     */
    public ProgressDialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_progressbar));
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * Hides the keyboard only when there is an activity, a focused view to take the window token
     * from, and an active input method.
     */
    public void hideKeyboard() {
        if (getActivity() != null &&
                getActivity().getCurrentFocus() != null &&
                isKeyboardActive()) {
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Every face image is scaled to 300 x 300 pixels whatever its aspect ratio, and is placed on
     * the one existing faceSticker, so the face keeps its place in the view. It needs faceSticker
     * from onCreateView and a non-null bitmap.
     */
    public void addFaceSticker(Bitmap bitmap) {
        Bitmap scaledBitmapFace = Bitmap.createScaledBitmap(bitmap, 300, 300, false);

        BitmapDrawable drawableFace = new BitmapDrawable(getResources(), scaledBitmapFace);
        faceSticker.setDrawable(drawableFace);
        stickerView.replace(faceSticker);
        stickerView.invalidate();
    }

    /**
     * Updates the font for the next text sticker and, when the current sticker is a TextSticker,
     * changes it at once.
     */
    public void setCurrentTypeface(Typeface typeface) {
        this.currentTypeface = typeface;
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker != null && sticker instanceof TextSticker) {
            ((TextSticker) sticker).setTypeface(typeface);
            stickerView.replace(sticker);
        }
    }

    public boolean isKeyboardActive() {
        return inputMethodManager.isActive();
    }


    /**
     * Rebuilds the grid from the face category, local files included.
     */
    public void reloadFaces() {
        loadCategory(categories[1]);
    }

    public void openCamera() {
        Intent intent = new Intent(getActivity(), CamaraActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * A new image path leads to CutoutFragment only when the host is MainActivity, which then
     * shows that editor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result is ignored. Request 1 takes the path kept by cameraHelper, which is
        // saved and restored with the instance state so it survives the activity being recreated;
        // request 101 reads the file path from the gallery's media store row.
        if (resultCode == Activity.RESULT_OK) {
            String path = null;
            switch (requestCode) {
                case 1:
                    path = cameraHelper.getPhotoPath();
                    break;
                case 101:
                    Uri selectedImage = data.getData();
                    // The DATA column of the media store row holds the picked image's file path.
                    String[] filePathColumn = {android.provider.MediaStore.Images.Media.DATA};

                    if (selectedImage != null) {
                        Cursor cursor = getContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if (cursor != null) {
                            // A cursor without a row or without the column gives no path.
                            boolean hasRow = cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            path = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                            cursor.close();
                        }
                    }
                    break;
            }

            // 启动裁剪
            if (path != null && getActivity() instanceof MainActivity) {
                CutoutFragment fragmentCut = CutoutFragment.newInstance(path);
                ((MainActivity) getActivity()).showEditor(fragmentCut);
            }
        }
    }

    /**
     * The listener also fires for a button being unchecked, so each branch acts only when its
     * button becomes checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.rb_template:
                if (isChecked) {

                    // Image tabs drop the sticker selection and the keyboard so a grid click does
                    // not edit a selected text sticker.
                    stickerView.clearFocus();
                    hideKeyboard();

                    // Only the face tab shows the add-face button, which picks a new face from the
                    // gallery.
                    addFaceButton.setVisibility(View.GONE);
                    elementList.setVisibility(View.VISIBLE);
                    addTextLayout.setVisibility(View.GONE);
                    loadCategory(categories[0]);
                }
                break;
            case R.id.rb_face:
                if (isChecked) {
                    stickerView.clearFocus();
                    hideKeyboard();

                    addFaceButton.setVisibility(View.VISIBLE);
                    elementList.setVisibility(View.VISIBLE);
                    addTextLayout.setVisibility(View.GONE);
                    loadCategory(categories[1]);
                }
                break;
            case R.id.rb_expression:
                if (isChecked) {
                    stickerView.clearFocus();
                    hideKeyboard();

                    addFaceButton.setVisibility(View.GONE);
                    elementList.setVisibility(View.VISIBLE);
                    addTextLayout.setVisibility(View.GONE);
                    loadCategory(categories[2]);
                }
                break;
            case R.id.rb_sticker:
                if (isChecked) {
                    stickerView.clearFocus();
                    hideKeyboard();

                    addFaceButton.setVisibility(View.GONE);
                    elementList.setVisibility(View.VISIBLE);
                    addTextLayout.setVisibility(View.GONE);
                    loadCategory(categories[3]);
                }
                break;
            // The text tab keeps focus and the current sticker, so a selected text sticker can
            // still be edited.
            case R.id.rb_text:
                if (isChecked) {
                    addFaceButton.setVisibility(View.GONE);
                    elementList.setVisibility(View.GONE);
                    addTextLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_video:
                openVideoTutorial();
                break;
            case R.id.iv_add_face:
                // The gallery opens only when the check returns true.
                if (PermissionUtils.checkGalleryPermission(this)) {
                    this.pickImageFromGallery();
                }
                break;
            case R.id.iv_text_color:
                showColorPicker();
                break;
            case R.id.iv_add_new:
                // With a TextSticker selected, its text, font and colour are all replaced;
                // otherwise a new centred sticker on a transparent background is added at the
                // bottom position. Empty input does nothing.
                String text = textInput.getText().toString();
                if (!text.isEmpty()) {
                    TextSticker textSticker = null;
                    Sticker sticker = stickerView.getCurrentSticker();
                    if (sticker != null && sticker instanceof TextSticker) {
                        textSticker = (TextSticker) sticker;
                        textSticker.setTypeface(currentTypeface);
                        textSticker.setText(text);
                        textSticker.setTextColor(textColor);
                        textSticker.resizeText();
                        stickerView.replace(sticker);
                    } else {
                        textSticker = new TextSticker(getContext());
                        textSticker.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.sticker_transparent_background));
                        textSticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                        textSticker.setTypeface(currentTypeface);
                        textSticker.setText(text);
                        textSticker.setTextColor(textColor);
                        textSticker.resizeText();
                        stickerView.addSticker(textSticker, Sticker.Position.BOTTOM);
                    }
                }
                break;
            case R.id.iv_finish:
                // Saving starts only when the write permission check returns true.
                if (PermissionUtils.checkWriteStoragePermission(this)) {
                    saveImage();
                }
                break;
            case R.id.iv_camara:
                // Both camera and write permissions must pass before the camera activity opens.
                if (PermissionUtils.checkCameraPermission(this)) {
                    if (PermissionUtils.checkWriteStoragePermission(this)) {
                        this.openCamera();
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_maker, container, false);

        // Kept for hideKeyboard and isKeyboardActive.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        stickerView = fragmentView.findViewById(R.id.stickerView);
        elementList = fragmentView.findViewById(R.id.recyclerview);
        fontList = fragmentView.findViewById(R.id.font_list);
        addTextLayout = fragmentView.findViewById(R.id.add_text_layout);
        textInput = fragmentView.findViewById(R.id.edittxt);
        addFaceButton = fragmentView.findViewById(R.id.iv_add_face);
        templateView = fragmentView.findViewById(R.id.template);
        picContainer = fragmentView.findViewById(R.id.pic_container);
        containerLayout = fragmentView.findViewById(R.id.container);

        rbFace = fragmentView.findViewById(R.id.rb_face);
        rbTemplate = fragmentView.findViewById(R.id.rb_template);
        rbExpression = fragmentView.findViewById(R.id.rb_expression);
        rbSticker = fragmentView.findViewById(R.id.rb_sticker);
        rbText = fragmentView.findViewById(R.id.rb_text);

        // Both lists must exist before the adapters are built, since the adapters are given these
        // same list objects.
        pathList = new ArrayList<>();
        fontTypefaces = new ArrayList<>();
        cameraHelper = new CameraHelper2(getContext());

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        elementList.setLayoutManager(layoutManager);
        imageAdapter = new ImagePathAdapter(getContext(), pathList);
        // Four columns across the screen, each less a 10 dp margin. For example, 1080 px wide at
        // density 3 gives 1080 / 4 - 30 = 240 px per item.
        int imgItemWidth = ScreenUtils.getScreenWidth(getActivity()) / 4 - ScreenUtils.dpToPx(getContext(), 10.0F);
        imageAdapter.setItemWidth(imgItemWidth);
        elementList.setAdapter(imageAdapter);

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        fontList.setLayoutManager(manager);
        fontAdapter = new FontAdapter(getContext(), fontTypefaces);
        fontList.setAdapter(fontAdapter);

        textColorView = fragmentView.findViewById(R.id.iv_text_color);

        fragmentView.findViewById(R.id.iv_finish).setOnClickListener(this);
        fragmentView.findViewById(R.id.iv_camara).setOnClickListener(this);
        fragmentView.findViewById(R.id.iv_text_color).setOnClickListener(this);
        fragmentView.findViewById(R.id.iv_finish_text).setOnClickListener(this);
        fragmentView.findViewById(R.id.iv_add_new).setOnClickListener(this);
        fragmentView.findViewById(R.id.iv_add_face).setOnClickListener(this);

        rbFace.setOnCheckedChangeListener(this);
        rbTemplate.setOnCheckedChangeListener(this);
        rbExpression.setOnCheckedChangeListener(this);
        rbSticker.setOnCheckedChangeListener(this);
        rbText.setOnCheckedChangeListener(this);

        // The swatch starts on the same colour new text stickers will use.
        textColor = ContextCompat.getColor(getContext(), R.color.main_text_color);
        GradientDrawable drawable = (GradientDrawable) textColorView.getDrawable();
        drawable.setColor(textColor);

        imageAdapter.setImageItemListener(new ImagePathAdapter.ImageItemListener() {
            @Override
            public void onItemClick(int position) {
                // Saved before decoding so a later delete works on this position.
                selectedItemIndex = position;
                String path = pathList.get(position);

                // 用户拍摄的头像是本地文件，其余从 assets 读取
                if (rbFace.isChecked() && new File(path).exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    addFaceSticker(bitmap);
                } else {
                    Bitmap bitmap = loadAssetBitmap(path);
                    applyPickedImage(bitmap);
                }
            }

            @Override
            public void onItemLongClick(int position) {
                selectedItemIndex = position;
                String path = pathList.get(position);
                // Only local face files can be deleted; asset faces ignore long clicks.
                if(rbFace.isChecked()) {
                    if(new File(path).exists()) {
                        showDeleteConfirm();
                    }
                }
            }
        });


        fontAdapter.setFontSelectListener(new FontAdapter.FontSelectListener() {
            @Override
            public void onFontSelected(int position) {
                // The adapter shows the highlight, and setCurrentTypeface applies the font to the
                // selected text sticker.
                selectedFontIndex = position;
                fontAdapter.setSelectedPosition(position);

                Typeface typeface = fontTypefaces.get(position);
                setCurrentTypeface(typeface);
            }
        });

        // The grid opens on the template category, and the font list is filled once here.
        loadCategory(categories[0]);
        loadFonts();

        picContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                // Focus is cleared only when the sticker view has a sticker. The listener returns
                // false so the touch still reaches the sticker view.
                if (!stickerView.isNoneSticker()) {
                    stickerView.clearFocus();
                }
                return false;
            }
        });

        // The constrained setting is turned on before the template and face sticker are added.
        stickerView.setConstrained(true);

        // 加入默认人脸
        Bitmap faceBitmap = loadAssetBitmap(defaultFacePath);
        // Same 300 x 300 pixel scale that addFaceSticker uses for later faces.
        Bitmap scaledBitmapFace = Bitmap.createScaledBitmap(faceBitmap, 300, 300, false);

        BitmapDrawable drawableFace = new BitmapDrawable(getResources(), scaledBitmapFace);
        faceSticker = new DrawableSticker(drawableFace);
        // Marked to stay below the other stickers, so added stickers and text are drawn above the
        // face.
        faceSticker.setKeptBelow(true);

        // 加入默认模板
        int maxWidth = ScreenUtils.getScreenWidth(getActivity()) - ScreenUtils.dpToPx(getContext(), 20.0F) * 2;
        Bitmap templateBitmap = loadAssetBitmap(defaultTemplatePath);
        Bitmap bitmap = Bitmap.createScaledBitmap(templateBitmap, maxWidth, maxWidth, false);
        // The template is set before the face sticker is added.
        stickerView.setTemplate(bitmap);
        stickerView.addSticker(faceSticker);

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                // Empty text is skipped, so clearing the box leaves the sticker's last text in
                // place.
                if (!newText.isEmpty()) {
                    updateStickerText(newText);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        textInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter hides the keyboard and is consumed, so it does not add a new line to the
                // input.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(@NonNull Sticker sticker) {

            }

            // Clicks, touches, drags, zooms and double taps all copy a text sticker's state back
            // into the controls.
            @Override
            public void onStickerClicked(@NonNull Sticker sticker) {
                syncWithSticker(sticker);
            }

            @Override
            public void onStickerDeleted(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDragFinished(@NonNull Sticker sticker) {
                syncWithSticker(sticker);
            }

            @Override
            public void onStickerTouchedDown(@NonNull Sticker sticker) {
                syncWithSticker(sticker);
            }

            @Override
            public void onStickerZoomFinished(@NonNull Sticker sticker) {
                syncWithSticker(sticker);
            }

            @Override
            public void onStickerFlipped(@NonNull Sticker sticker) {

            }

            @Override
            public void onStickerDoubleTapped(@NonNull Sticker sticker) {
                syncWithSticker(sticker);
            }
        });

        View videoButton = fragmentView.findViewById(R.id.iv_video);
        // The video button is shown and made clickable only when the channel setting enables
        // video; otherwise it is removed from the layout.
        if(ChannelSettings.getInstance().isVideoEnabled()) {
            videoButton.setVisibility(View.VISIBLE);
            videoButton.setOnClickListener(this);
        } else {
            videoButton.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. Each request code resumes the action that asked for
        // the permission.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    // Camera needs two permissions, so both are checked again before opening,
                    // since this grant may cover only one of them.
                    if (PermissionUtils.checkWriteStoragePermission(this) && PermissionUtils.checkCameraPermission(this)) this.openCamera();
                    break;
                case 2:
                    this.pickImageFromGallery();
                    break;
                case 3:
                    this.saveImage();
                    break;
                case 100:
                    deleteSelectedFile();
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the camera helper's photo path across recreation so request 1 can still read it.
        cameraHelper.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        cameraHelper.restoreState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

}
