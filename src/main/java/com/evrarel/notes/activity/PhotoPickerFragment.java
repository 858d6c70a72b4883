/*
 * Lets the user pick photos from the device, grouped by folder, or take a new photo with the
 * camera, then broadcasts the chosen file paths and finishes the host activity. onCreate builds
 * the photo grid adapter over the shared directories list and starts PhotoLoader, whose callback
 * refills that list in place. init then builds the views: a folder list that slides down as a
 * panel, a toolbar button showing the current folder, and a done counter that the select listener
 * keeps up to date. The grid adapter is created in onCreate from hostContext, so onAttach must run
 * first. The loader callback also updates directoryAdapter and emptyIcon, which init creates.
 */
package com.evrarel.notes.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrarel.frame.BaseFragment;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.DirectoryAdapter;
import com.evrarel.notes.adapter.ImagePickerAdapter;
import com.evrarel.notes.data.ImageFolder;
import com.evrarel.notes.data.ItemData;
import com.evrarel.notes.ui.ExitDialogManager;
import com.evrarel.notes.ui.ItemActionListener;
import com.evrarel.notes.ui.SelectableMarker;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.PhotoLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is the click listener for the panel container, the folder button and the
 * done layout, and it is also the adapter's preview listener, so onClick tells these apart by
 * comparing the view.
 */
public class PhotoPickerFragment extends BaseFragment implements SelectableMarker {

    public static int defaultColumns = 4;

    /**
     * One list instance is shared by the grid adapter and the folder adapter, so both see the
     * loader's folders without being rebuilt; onDestroy sets it to null.
     */
    private List<ImageFolder> directories;
    private ImagePickerAdapter photoAdapter;
    private DirectoryAdapter directoryAdapter;
    private TextView directoryButton;
    private Button doneCountButton;
    private RecyclerView galleryList;
    private ViewGroup galleryContainer;
    private LinearLayout doneLayout;

    /**
     * Read from the "count" argument; a value of 1 or less makes the select listener keep at most
     * one selection.
     */
    private int maxCount;
    /**
     * Mirrors the totalCount that the select listener reports; the done layout acts only while
     * this is above zero.
     */
    private int selectedCount = 0;

    private View animateView;
    private int photoLimit = 30;
    /**
     * Target file of a pending camera capture; empty means no capture is waiting, and it is reset
     * after a capture has been handled.
     */
    private String cameraPath = "";
    private ArrayList<String> originPaths;
    private ImageView emptyIcon;
    private Context hostContext;
    /**
     * Span count of the photo grid, read from the "column" argument with a default of 3.
     */
    int columnCount;

    public PhotoPickerFragment() {

    }

    /**
     * Stores the options under the keys that onCreate reads back; "gif" is not used by the
     * fragment and is only passed on to PhotoLoader as SHOW_GIF.
     */
    public static PhotoPickerFragment newInstance(boolean showCamera, boolean showGif, boolean previewEnable, int column, int maxCount, ArrayList<String> origin) {
        PhotoPickerFragment fragment = new PhotoPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("camera", showCamera);
        args.putBoolean("gif", showGif);
        args.putBoolean("PREVIEW_ENABLED", previewEnable);
        args.putInt("column", column);
        args.putInt("count", maxCount);
        args.putStringArrayList("origin", origin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * open camera
     */
    public void openCamera() {
        // The path is chosen before launching so that onActivityResult can look for the file; the
        // camera writes to EXTRA_OUTPUT, so the result intent's data is never read.
        cameraPath = AppUtils.newCameraPhotoPath();
        Uri uri = Uri.fromFile(new File(cameraPath));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Request code 2 is the one onActivityResult checks.
        startActivityForResult(intent, 2);
    }

    /**
     * show images gallery
     */
    private void animatePanel(boolean show) {
        // The container is made visible in both directions and is left visible after hiding;
        // hiding works by sliding galleryList up and fading animateView to 0, and while shown a
        // tap on the container goes to onClick, which closes the panel.
        galleryContainer.setVisibility(View.VISIBLE);
        galleryContainer.setOnClickListener(show ? this : null);
        galleryContainer.setClickable(show);

        if (show) {
            // Starting from one full height above makes the list slide in; with a height of 600 it
            // moves from -600 to 0 over 300 ms.
            ViewCompat.setTranslationY(galleryList, -galleryList.getHeight());
        }

        ViewCompat.animate(galleryList)
                .setDuration(300)
                .translationY(show ? 0 : -galleryList.getHeight())
                .start();

        ViewCompat.animate(animateView)
                .alpha(show ? 1 : 0)
                .setDuration(300)
                .start();
    }

    /**
     * check the panel is shown
     */
    private boolean isPanelShown() {
        // Counts as shown only when the list is visible and exactly at 0; during a slide the
        // translation lies in between, so a tap on the folder button mid-animation asks to show
        // the panel.
        return galleryList.isShown() && galleryList.getTranslationY() == 0;
    }

    /**
     * Returns true only when it started hiding the panel, so a caller can tell whether the event
     * was handled.
     */
    public boolean hidePanelIfShown() {
        if (isPanelShown()) {
            animatePanel(false);
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.picker_fragment_photo_picker, container, false);
        View toolbarChild = getLayoutInflater().inflate(R.layout.picker_photo_directory, null);
        directoryButton = (TextView) toolbarChild.findViewById(R.id.photo_picker_directory_button);
        doneLayout = (LinearLayout) toolbarChild.findViewById(R.id.photo_picker_done_layout);
        doneCountButton = (Button) toolbarChild.findViewById(R.id.photo_picker_done_count);
        // Count 0 and alpha 0.7 match what the select listener sets when nothing is selected.
        doneCountButton.setText("0");
        doneLayout.setAlpha(0.7f);
        doneLayout.setOnClickListener(this);
        emptyIcon = (ImageView) findViewById(R.id.gallery_null_icon);
        galleryContainer = (ViewGroup) findViewById(R.id.photo_picker_gallery);
        galleryList = (RecyclerView) findViewById(R.id.rv_gallery);
        animateView = findViewById(R.id.photo_picker_animate_view);
        galleryList.setLayoutManager(new LinearLayoutManager(hostContext));
        directoryAdapter = new DirectoryAdapter(getContext(), directories);
        directoryAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes directories and is also passed to photoAdapter as the group
                // index; this works because both adapters read the same list in the same order.
                ImageFolder folder = directories.get(position);
                directoryButton.setText(folder.getName());
                photoAdapter.setCurrentGroup(position);
                photoAdapter.notifyDataSetChanged();
                animatePanel(false);
            }
        });
        galleryList.setAdapter(directoryAdapter);
        // The folder button and done counter are placed in the host activity's toolbar rather than
        // in this fragment's layout.
        mDoMoActivity.toolbar.addView(toolbarChild);
        directoryButton.setOnClickListener(this);
        RecyclerView photoList = (RecyclerView) rootView.findViewById(R.id.rv_photos);
        // GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS lets the layout manager move items between columns
        // to fill gaps that appear when items change.
        final StaggeredGridLayoutManager staggered = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        staggered.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        photoList.setLayoutManager(staggered);
        photoList.setAdapter(photoAdapter);
        photoList.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            // resultCode is not checked; the capture counts as done only when a file exists at
            // cameraPath, so a cancelled capture that writes nothing leaves the picker open.
            if (!TextUtils.isEmpty(cameraPath) && new File(cameraPath).exists()) {
                ArrayList<String> pickPhoto = new ArrayList<>();
                pickPhoto.add(cameraPath);
                // A one-item list is sent with the same action and extra key as the done button,
                // so a receiver handles a camera photo and a grid pick in the same way.
                Intent intent = new Intent("com.evrarel.notes.widget.action.PICK_PHOTO");
                intent.putExtra("pick_photo", pickPhoto);
                mActivity.sendBroadcast(intent);
                // Asks the media scanner to index the new file so that it shows up among the
                // device's images.
                AppUtils.scanMediaFile(mDoMoActivity, new File(cameraPath));
                cameraPath = "";
                mActivity.finish();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because onCreate needs it to build the grid adapter, and Android calls
        // onAttach before onCreate.
        hostContext = context;
    }

    @Override
    public void onClick(View v) {
        if (v == galleryContainer) {
            animatePanel(false);
        } else if (v == directoryButton) {
            // The folder button does nothing until the loader has supplied at least one folder, or
            // after onDestroy has set the list to null.
            if (directories == null || directories.size() == 0) {
                return;
            }
            animatePanel(!isPanelShown());
        } else if (v == doneLayout) {
            // selectedCount is updated by the select listener.
            if (selectedCount > 0) {
                final ArrayList<String> pickedPhotos = photoAdapter.getSelectedPaths();
                Intent i = new Intent("com.evrarel.notes.widget.action.PICK_PHOTO");
                i.putExtra("pick_photo", pickedPhotos);
                mActivity.sendBroadcast(i);
                mActivity.finish();
            }
        }
        // The base class also receives every click, after the branches above have run.
        super.onClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mDoMoActivity.setToolbarTitle("");
        directories = new ArrayList<>();
        originPaths = getArguments().getStringArrayList("origin");
        maxCount = getArguments().getInt("count");
        // The defaults are 3 columns, camera shown and preview on; "count" has no explicit
        // default, so a missing value reads as 0 and is treated as single choice.
        columnCount = getArguments().getInt("column", 3);
        boolean showCamera = getArguments().getBoolean("camera", true);
        boolean previewEnable = getArguments().getBoolean("PREVIEW_ENABLED", true);
        //initialize the recycler view adapter
        photoAdapter = new ImagePickerAdapter(hostContext, directories, originPaths, columnCount);
        photoAdapter.setShowCamera(showCamera);
        photoAdapter.setSelectable(previewEnable);
        photoAdapter.setMode(maxCount);
        photoAdapter.setSelectListener(new ItemActionListener() {
            @Override
            public boolean onItemAction(int position, ItemData item, boolean added, int totalCount) {
                // Done is enabled, dimmed and counted from totalCount, so its state always follows
                // the adapter's latest report.
                doneLayout.setEnabled(totalCount > 0);
                // In single-choice mode, when the reported item is not in the list returned by
                // getSelectedItems, that list is cleared and the grid is redrawn.
                if (maxCount <= 1) {
                    List<ItemData> selectedPhotos = photoAdapter.getSelectedItems();
                    if (!selectedPhotos.contains(item)) {
                        selectedPhotos.clear();
                        photoAdapter.notifyDataSetChanged();
                    }
                }
                selectedCount = totalCount;
                doneLayout.setAlpha(totalCount > 0 ? 1.0f : 0.7f);
                doneCountButton.setText(String.valueOf(totalCount));
                return true;
            }
        });
        photoAdapter.setPreviewListener(this);
        Bundle args = new Bundle();
        args.putBoolean("SHOW_GIF", getArguments().getBoolean("gif"));
        PhotoLoader.load(getActivity(), args, new PhotoLoader.LoadCallback() {
            @Override
            public void onLoaded(List<ImageFolder> folders) {
                // The list is refilled in place instead of replaced, because both adapters hold
                // this same reference.
                directories.clear();
                directories.addAll(folders);
                photoAdapter.notifyDataSetChanged();
                directoryAdapter.notifyDataSetChanged();
                if (directories.size() == 0) {
                    emptyIcon.setVisibility(View.VISIBLE);
                } else {
                    emptyIcon.setVisibility(View.GONE);
                }
            }
        });
        photoAdapter.setCameraClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 4 is the one onRequestPermissionsResult matches, and it opens the
                // camera once the permission is granted.
                if (ContextCompat.checkSelfPermission(mDoMoActivity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
                } else {
                    openCamera();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        getMenuInflater().inflate(R.menu.picker_menu_picker, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties each folder's item and path lists and drops its items, then empties directories
        // and sets it to null.
        if (directories != null) {
            for (ImageFolder folder : directories) {
                folder.getItems().clear();
                folder.getPhotoPaths().clear();
                folder.setItems(null);
            }
            directories.clear();
            directories = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Defaults to denied, so an empty result array, as from a cancelled request, counts as a
        // refusal; only the first entry is read because one permission is requested.
        int grantResult = PackageManager.PERMISSION_DENIED;
        if (grantResults != null && grantResults.length > 0) {
            grantResult = grantResults[0];
        }
        if (requestCode == 4) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // Fills the permission_error string with the localized name of the camera
                // permission before showing it in a dialog.
                String tip = mDoMoActivity.getString(R.string.permission_error,
                        mDoMoActivity.getString(R.string.permission_camera));
                ExitDialogManager.getInstance().showDialog(mDoMoActivity, tip, false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mDoMoActivity.refreshToolbar();
    }

    @Override
    public void ui(int token, Message msg) {

    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }
}
