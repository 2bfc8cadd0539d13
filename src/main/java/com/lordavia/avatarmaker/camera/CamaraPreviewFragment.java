/*
 * Lets the user decorate a captured photo with image stickers from the app's assets and text
 * stickers on a StickerView, then save the result. onCreateView takes the photo from a
 * CamaraActivity host, fills the sticker grid and font list from assets, and wires every listener.
 * The fields textColor, currentTypeface and fontIndex hold the current text style. New text
 * stickers take that style, and touching an existing text sticker loads its text, colour and font
 * back into the editor. Finishing checks the storage permission, then SaveImageTask writes a JPEG
 * off the main thread and opens PicListActivity.
 */
package com.lordavia.avatarmaker.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.lordavia.avatarmaker.activitys.PicListActivity;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.lordavia.avatarmaker.utils.PermissionUtils;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CamaraPreviewFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, StickerView.OnStickerOperationListener {
    private RecyclerView stickerRecycler;
    private List<String> stickerPaths;
    private ImagePathAdapter stickerAdapter;
    private ImageView previewImage;
    private StickerView stickerView;
    private RadioButton rbSticker;
    private RadioButton rbText;
    private LinearLayout addTextLayout;
    private EditText editText;
    private ImageView textColorView;
    private RecyclerView fontRecycler;
    private List<Typeface> fonts;
    private FontAdapter fontAdapter;
    /**
     * Position of the current font in fonts. Index 0 is always Typeface.DEFAULT, because loadFonts
     * adds it before any asset font.
     */
    private int fontIndex;
    /**
     * Colour given to new text stickers and shown on the swatch. It starts at main_text_color and
     * changes through the picker or when a text sticker is selected.
     */
    private int textColor;
    private InputMethodManager inputMethodManager;

    /**
     * Font given to new text stickers. applyTypeface and syncEditorWithSticker keep it in step
     * with fontIndex.
     */
    private Typeface currentTypeface = Typeface.DEFAULT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() must be non-null here, which holds while the view is being created.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = inflater.inflate(R.layout.fragment_camara_preview, container, false);
        stickerRecycler = view.findViewById(R.id.recyclerview);
        fontRecycler = view.findViewById(R.id.font_list);
        previewImage = view.findViewById(R.id.image_preview);
        stickerView = view.findViewById(R.id.stickerView);
        rbSticker = view.findViewById(R.id.rb_sticker);
        rbText = view.findViewById(R.id.rb_text);
        addTextLayout = view.findViewById(R.id.add_text_layout);
        editText = view.findViewById(R.id.edittxt);
        textColorView = view.findViewById(R.id.iv_text_color);
        // The swatch's drawable must be a GradientDrawable or the cast below throws. Every later
        // colour change repaints it the same way.
        textColor = ContextCompat.getColor(getContext(), R.color.main_text_color);
        ((GradientDrawable)textColorView.getDrawable()).setColor(textColor);

        // Only a CamaraActivity host supplies a photo. With any other host the preview stays
        // empty, and saving with no stickers then writes nothing.
        if (getActivity() instanceof CamaraActivity) {
            Bitmap bitmap = ((CamaraActivity) getActivity()).getBitmap();
            if (bitmap != null) {
                previewImage.setImageBitmap(bitmap);
            }
        }
        // These lists are handed to the adapters as they are, and later loads fill them in place
        // before notifying. Reassigning them would disconnect the adapters.
        stickerPaths = new ArrayList<>();
        fonts = new ArrayList<>();

        // The stickers appear as a grid of four columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        stickerRecycler.setLayoutManager(gridLayoutManager);
        stickerAdapter = new ImagePathAdapter(getContext(),stickerPaths);
        stickerRecycler.setAdapter(stickerAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false);
        fontRecycler.setLayoutManager(linearLayoutManager);
        fontAdapter = new FontAdapter(getContext(),fonts);
        fontRecycler.setAdapter(fontAdapter);

        // The adapters already exist at this point, which the loads need because both of them call
        // notifyDataSetChanged.
        loadAssetFolder("sticker");
        loadFonts();
        view.findViewById(R.id.iv_cancel).setOnClickListener(this);
        view.findViewById(R.id.iv_finish).setOnClickListener(this);
        view.findViewById(R.id.iv_text_color).setOnClickListener(this);
        view.findViewById(R.id.iv_finish_text).setOnClickListener(this);
        view.findViewById(R.id.iv_add_new).setOnClickListener(this);
        rbSticker.setOnCheckedChangeListener(this);
        rbText.setOnCheckedChangeListener(this);
        // Registers this fragment for sticker events. The click, drag, touch, zoom and double-tap
        // callbacks below reload the editor from the sticker passed in.
        stickerView.setOnStickerOperationListener(this);
        stickerAdapter.setImageItemListener(new ImagePathAdapter.ImageItemListener() {
            @Override
            public void onItemClick(int position) {
                // The asset is decoded again on each tap, so tapping one item twice adds two
                // separate stickers. A null drawable, meaning the asset could not be read, adds
                // nothing.
                Drawable drawable = loadAssetDrawable(stickerPaths.get(position));
                if (drawable != null) {
                    DrawableSticker drawableSticker = new DrawableSticker(drawable);
                    stickerView.addSticker(drawableSticker);
                }
            }

            @Override
            public void onItemLongClick(int position) {

            }
        });

        fontAdapter.setFontSelectListener(new FontAdapter.FontSelectListener() {
            @Override
            public void onFontSelected(int position) {
                // The adapter highlights the chosen row, and applyTypeface restyles the current
                // text sticker if there is one.
                fontIndex = position;
                fontAdapter.setSelectedPosition(position);
                Typeface typeface = fonts.get(position);
                applyTypeface(typeface,position);
            }
        });

        previewImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches on the photo clear the sticker view's focus only when it has a sticker,
                // and they are consumed. Otherwise they pass through.
                if (!stickerView.isNoneSticker()) {
                    stickerView.clearFocus();
                    return true;
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Typing edits the current text sticker live. Emptying the box, for example after
                // iv_add_new clears it, skips the update, so the sticker keeps its last text.
                if (!text.isEmpty()) {
                    setStickerText(text);
                }
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter hides the keyboard and is consumed, so no line break is inserted. Both the
                // key-down and the key-up events return true.
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * 设置贴纸文字颜色
     */
    private void setTextColor(int color){
        // The new colour is stored first, so later text stickers use it even when no text sticker
        // is current.
        textColor = color;
        Sticker currentSticker = stickerView.getCurrentSticker();
        if(currentSticker != null && currentSticker instanceof TextSticker){
            ((TextSticker) currentSticker).setTextColor(textColor);
            // The changed sticker is passed back to stickerView through replace so the view shows
            // the new colour.
            stickerView.replace(currentSticker);
        }
        ((GradientDrawable)textColorView.getDrawable()).setColor(color);
    }

    /**
     * Rebuilds stickerPaths as "category/fileName". For example, an asset "sticker/cat.png" gives
     * "sticker/cat.png". It runs on creation and each time the sticker tab is checked again.
     */
    private void loadAssetFolder(String category) {
        AssetManager am = getResources().getAssets();
        try {
            stickerPaths.clear();
            String[] list = am.list(category);
            String pathFormat = "%s/%s";
            for (String fileName : list) {
                String path = String.format(pathFormat, category, fileName);
                stickerPaths.add(path);
            }
            stickerAdapter.notifyDataSetChanged();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the asset cannot be opened, and callers must check for that.
     */
    private Drawable loadAssetDrawable(String path) {
        AssetManager am = getResources().getAssets();
        Drawable drawable = null;
        try (InputStream is = am.open(path)) {
            drawable = Drawable.createFromStream(is, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * 加载字体到recyclerview
     */
    private void loadFonts(){
        // The default font goes first so the list is never empty. Asset fonts follow in the order
        // AssetManager lists them.
        fonts.add(Typeface.DEFAULT);
        try {
            String[] fontsStr = getContext().getAssets().list("font");
            for (String f : fontsStr){
                // The path is built the same way as the sticker paths, "font/" followed by the
                // file name.
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"font" + "/" + f);
                fonts.add(typeface);
            }
            fontAdapter.notifyDataSetChanged();
        } catch (IOException e) {
            // If listing fails, only the default font remains and the adapter is not notified.
            Log.e("CamaraPreviewFragment","读取字体失败");
        }
    }

    /**
     * 更改贴纸的内容
     */
    private void setStickerText(String text){
        Sticker currentSticker = stickerView.getCurrentSticker();
        if(currentSticker != null &&  currentSticker instanceof TextSticker ){
            ((TextSticker) currentSticker).setText(text);
            ((TextSticker) currentSticker).resizeText();
            stickerView.replace(currentSticker);
        }
    }

    /**
     * 获取贴纸的字体在fonts列表的索引
     */
    private int findFontIndex(){
        // Returns -1 when the sticker's typeface is not an element of fonts.
        return fonts.indexOf(currentTypeface);
    }

    private void showColorPicker(){
        // The picker opens on the current textColor. OK passes the chosen colour through
        // setTextColor, and Cancel leaves every value as it was.
        ColorPickerDialogBuilder.with(getContext())
                .initialColor(textColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(android.R.string.ok, new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        setTextColor(selectedColor);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }

    /**
     * 将文字贴纸的内容、颜色和字体同步到编辑区域
     */
    private void syncEditorWithSticker(Sticker sticker) {
        if (sticker instanceof TextSticker) {
            TextSticker textSticker = (TextSticker) sticker;
            // Setting the text fires the TextWatcher, which writes the same text back into this
            // sticker. The cursor is then moved to the end.
            editText.setText(textSticker.getText());
            editText.setSelection(editText.getText().length());

            // This local shadows the field, and this.textColor below refers to the field. The
            // swatch is repainted only when the colour actually changes.
            int textColor = textSticker.getTextColor();
            if (this.textColor != textColor) {
                this.textColor = textColor;
                ((GradientDrawable) textColorView.getDrawable()).setColor(textColor);
            }

            // The font row is found by looking up the sticker's typeface in fonts, then
            // highlighted and scrolled into view.
            currentTypeface = textSticker.getTypeface();
            fontIndex = findFontIndex();
            fontAdapter.setSelectedPosition(fontIndex);
            fontRecycler.scrollToPosition(fontIndex);
        }
    }

    /**
     * Not cancelable, so the dialog stays until SaveImageTask dismisses it when the save ends.
     */
    public ProgressDialog createProgressDialog(String text) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_progressbar));
        dialog.setCancelable(false);
        dialog.setMessage(text);
        return dialog;
    }

    /**
     * Stores the font for later text stickers. The current sticker is restyled only when it is a
     * TextSticker, and replace hands it back to the view.
     */
    public void applyTypeface(Typeface typeface,int position) {
        currentTypeface = typeface;
        fontIndex = position;
        Sticker currentSticker = stickerView.getCurrentSticker();
        if (currentSticker != null && currentSticker instanceof TextSticker) {
            ((TextSticker) currentSticker).setTypeface(typeface);
            stickerView.replace(currentSticker);
        }
    }

    /**
     * 判断键盘是否弹起
     */
    public boolean isKeyboardActive(){
        return inputMethodManager.isActive();
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        // Returns early without an attached activity or a focused view, because the window token
        // comes from the focused view.
        if (getActivity() == null || getActivity().getCurrentFocus() == null) return;
        if(isKeyboardActive()) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onStickerAdded(@NonNull Sticker sticker) {
    }

    @Override
    public void onStickerClicked(@NonNull Sticker sticker) {
        syncEditorWithSticker(sticker);
    }

    @Override
    public void onStickerDeleted(@NonNull Sticker sticker) {
    }

    @Override
    public void onStickerDragFinished(@NonNull Sticker sticker) {
        syncEditorWithSticker(sticker);
    }

    @Override
    public void onStickerTouchedDown(@NonNull Sticker sticker) {
        syncEditorWithSticker(sticker);
    }

    @Override
    public void onStickerZoomFinished(@NonNull Sticker sticker) {
        syncEditorWithSticker(sticker);
    }

    @Override
    public void onStickerFlipped(@NonNull Sticker sticker) {

    }

    @Override
    public void onStickerDoubleTapped(@NonNull Sticker sticker) {
        syncEditorWithSticker(sticker);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Only the button that becomes checked acts, and the unchecked one is ignored. Checking
        // the sticker tab also reloads the sticker list from assets.
        switch (compoundButton.getId()) {
            case R.id.rb_sticker:
                if (checked) {
                    stickerRecycler.setVisibility(View.VISIBLE);
                    addTextLayout.setVisibility(View.GONE);
                    loadAssetFolder("sticker");
                }
                break;
            case R.id.rb_text:
                if (checked) {
                    stickerRecycler.setVisibility(View.GONE);
                    addTextLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Asks a CamaraActivity host to show its photo step again. Any other host does
            // nothing.
            case R.id.iv_cancel:
                if (getActivity() instanceof CamaraActivity){
                    ((CamaraActivity) getActivity()).showPhotoFragment(true);
                }
                break;
            case R.id.iv_finish:
                //先申请权限，而后保存
                if(PermissionUtils.checkWriteStoragePermission(this)){
                    saveCurrentImage();
                }
                break;
            case R.id.iv_text_color:
                showColorPicker();
                break;
            case R.id.iv_add_new:
                String text = editText.getText().toString();
                // Empty text adds nothing. A new text sticker takes the current font and colour,
                // and resizeText() sizes it before it is added.
                if(!text.isEmpty()) {
                    TextSticker textSticker = new TextSticker(getContext());
                    textSticker.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.sticker_transparent_background));
                    // The new sticker is centred and styled from the current font and colour
                    // fields.
                    textSticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
                    textSticker.setTypeface(currentTypeface);
                    textSticker.setText(text);
                    textSticker.setTextColor(textColor);
                    textSticker.resizeText();
                    stickerView.addSticker(textSticker, Sticker.Position.BOTTOM);
                    // Clearing the box fires the TextWatcher with empty text, which it skips, so
                    // the new sticker keeps its text.
                    editText.setText("");
                }
                break;
        }
    }

    /**
     * 保存图片
     */
    public void saveCurrentImage(){
        Bitmap bitmap = null;
        // With no sticker the host's unedited bitmap is saved. Otherwise stickerView.createBitmap()
        // supplies the bitmap. If neither gives a bitmap, nothing is saved and no feedback is shown.
        if(stickerView.isNoneSticker()){
            if(getActivity() instanceof CamaraActivity){
                bitmap = ((CamaraActivity) getActivity()).getBitmap();
            }
        }else{
            bitmap = stickerView.createBitmap();
        }
        if(bitmap != null) {
            SaveImageTask saveImageTask = new SaveImageTask(this);
            // From Honeycomb on, AsyncTask runs tasks one at a time by default. The thread pool
            // lets this save start without waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                saveImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
            } else {
                saveImageTask.execute(bitmap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. Request code 3 reruns the save once the
        // permission is granted, and a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 3://保存所需的权限
                    saveCurrentImage();
                    break;
            }
        }
    }

    /**
     * Static, and it holds the fragment only weakly so the background save does not keep a closed
     * screen alive; the application's context tells the media scanner. The dialog is built in the
     * constructor, while the fragment is still attached.
     */
    private static class SaveImageTask extends AsyncTask<Bitmap,Void,String>{

        /**
         * The weak reference is cleared if the fragment is collected. onSaveFinished checks it
         * before touching any UI.
         */
        private WeakReference<CamaraPreviewFragment> fragmentRef;
        private ProgressDialog progressDialog;
        private Context context;

        private SaveImageTask(CamaraPreviewFragment fragment) {
            fragmentRef = new WeakReference<CamaraPreviewFragment>(fragment);
            // The fragment must be attached when the task is built, since getContext() and
            // getString() are called here.
            context = fragment.getContext().getApplicationContext();
            progressDialog = fragment.createProgressDialog(fragment.getString(R.string.saving));
        }

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            return saveBitmap(bitmaps);
        }

        protected String saveBitmap(Bitmap[] bitmaps) {
            // Runs on the worker thread. The file name comes from BitmapUtils.createFileName with
            // a jpg extension, and the file goes into BitmapUtils.getSaveDir().
            String fileName = BitmapUtils.createFileName("jpg");
            File file = new File(BitmapUtils.getSaveDir(), fileName);
            // null tells onSaveFinished that the JPEG could not be written.
            if (!BitmapUtils.saveBitmap(bitmaps[0],file.getPath())) {
                return null;
            }
            //扫描该图片，保证在系统相册马上能显示
            BitmapUtils.scanFile(context, file.getPath());
            return file.getPath();
        }

        @Override
        protected void onPostExecute(String path) {
            onSaveFinished(path);
        }

        protected void onSaveFinished(String path) {
            // The dialog is dismissed first, so it closes even when the fragment has since gone.
            progressDialog.dismiss();
            CamaraPreviewFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getContext() == null) {
                return;
            }
            if (path == null) {
                Toast.makeText(fragment.getContext(), R.string.save_failed,Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(fragment.getContext(), R.string.save_successful,Toast.LENGTH_SHORT).show();
            // On success the app opens PicListActivity and finishes the host, so the editor is not
            // left on the back stack.
            fragment.getContext().startActivity(new Intent(fragment.getActivity(), PicListActivity.class));
            fragment.getActivity().finish();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
        }
}
