/*
 * Lists the files in the exports folder on external storage and lets the user sort, open, share,
 * rename and delete them, with an interstitial ad shown when an item's dialog opens. onCreateView
 * builds the toolbar, ad and sort controls, creates three parallel lists of names, dates and
 * sizes, and calls loadFiles with the sort key saved in shared preferences. loadFiles refills
 * those lists in one order, hands them to a new ExportListAdapter and saves the key back, so the
 * sort toggles can read it and pick the opposite direction. Tapping a row opens an action dialog
 * whose rename and delete handlers edit the lists by position to match the disk.
 */
package com.bramerel.scanner.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.scanner.R;
import com.bramerel.scanner.adapters.exports.ExportListAdapter;
import com.bramerel.scanner.activities.MainActivity;
import com.bramerel.scanner.util.IntentUtils;
import com.bramerel.scanner.util.StorageFiles;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The host context must implement FragmentInteractionListener, or onAttach throws and the fragment
 * never attaches.
 */
public class ExportsFragment extends DialogFragment implements ExportListAdapter.ExportItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * fileNames, fileDates and fileSizes are parallel: the entry at one index in each describes
     * the same file, so any add or remove has to touch all three at that index.
     */
    ArrayList<String> fileNames;
    ArrayList<String> fileDates;
    ArrayList<String> fileSizes;
    File exportDir;
    /**
     * Every export path is this root plus exportsPath plus a bare file name, e.g. root + "/Photo
     * Scanner/Exports/" + "scan.pdf".
     */
    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    private RecyclerView fileList;
    private ExportListAdapter exportAdapter;
    private LinearLayout sortNameLayout;
    private LinearLayout sortDateLayout;
    private ImageView nameArrow;
    private ImageView dateArrow;
    private SharedPreferences prefs;
    /**
     * True between onResume and onPause; showFileDialog shows the interstitial only while this is
     * true.
     */
    private boolean inForeground;
    private InterstitialAd interstitialAd;
    private Boolean adShown = false;
    /**
     * Never changed in this class, so it stays true; it gates both creating the interstitial in
     * onCreateView and showing it in showFileDialog.
     */
    private Boolean adsEnabled = true;
    /**
     * The leading and trailing slashes let this sit directly between storageRoot and a file name
     * with no extra separator.
     */
    private String exportsPath = "/Photo Scanner/Exports/";
    /**
     * Rebuilt by each loadAd call that finds no ad loaded.
     */
    AdRequest adRequest;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment ExportsFragment.
     */
    public static Fragment newInstance() {
        return new ExportsFragment();
    }

    /**
     * Formats a byte count with one decimal place, in base 1000 with prefixes k to E, or base 1024
     * with Ki to Ei. The exponent is the floor of log(size) / log(unit); e.g. 1,500,000 with
     * decimal units gives exp 2, prefix M and "1.5 MB". Anything below one unit, including zero
     * and negative sizes, comes back as plain bytes such as "999 B". The decimal separator follows
     * the default locale, since String.format is called without one.
     */
    public static String formatFileSize(long size, boolean decimalUnits) {
        int unit = decimalUnits ? 1000 : 1024;
        if (size < unit) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (decimalUnits ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (decimalUnits ? "" : "i");
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    /**
     * Toolbar navigation opens the main activity's drawer; with any other host it does nothing.
     */
    private void navigateBack() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openDrawer();
        }
    }

    /**
     * Requests a new interstitial only when none is loaded, so repeated calls don't replace a
     * ready ad. The request carries non-personalized extras when the stored consent status says
     * so, and is a default request otherwise. It runs once when the view is built and again each
     * time an ad closes, keeping one ad ready for the next dialog.
     */
    private void loadAd() {
        if (!interstitialAd.isLoaded()) {
            if (ConsentInformation.getInstance(getActivity().getApplicationContext()).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, MainActivity.buildNonPersonalizedExtras())
                        .build();
            } else {
                adRequest = new AdRequest.Builder()
                        .build();
            }
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Prefills the field with the name minus its last extension and reattaches that extension on
     * rename, so the user edits only the base name; e.g. "scan.v2.pdf" shows "scan.v2" and keeps
     * ".pdf".
     */
    private void showRenameDialog(final String fileName, final int position) {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflaterAndroid.inflate(R.layout.popup_view_exports, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Rename File");

        final EditText renameInput = mView.findViewById(R.id.renametext);
        renameInput.setText(fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName);
        renameInput.setSelection(renameInput.getText().length());

        String ext = "";
        // With no dot in the name, lastIndexOf returns -1 and substring throws; the empty catch
        // leaves ext empty, and the check below then falls back to ".pdf".
        try {
            ext = fileName.substring(fileName.lastIndexOf("."), fileName.length());
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(ext)) {
            ext = ".pdf";
        }

        final String extension = ext;

        alertDialogBuilder.setPositiveButton("RENAME", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {

                String newFileNameinput = renameInput.getText().toString();

                // An empty field leaves the file alone, hides the keyboard and only shows a
                // message.
                if (!newFileNameinput.equals("")) {
                    File from = new File(storageRoot + exportsPath + fileName);

                    File to = new File(storageRoot + exportsPath + newFileNameinput + extension);
                    if (to.exists()) {
                        try {
                            Toast.makeText(getActivity(), "File already exists.", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }
                        // Do not overwrite an existing export
                        return;
                    }
                    // renameTo reports failure by returning false rather than throwing; only on
                    // success are the dialog closed and the list entry replaced.
                    boolean success = from.renameTo(to);
                    MainActivity.hideKeyboard(getActivity());

                    if (!success) {
                        Toast.makeText(getActivity(), "Couldn't rename file!", Toast.LENGTH_LONG).show();
                    } else {
                        if (!getActivity().isFinishing()) {
                            dialog.dismiss();
                        }
                        // Only the name list changes at position; the date and size entries keep
                        // the values from the last load.
                        fileNames.set(position, newFileNameinput + extension);
                        exportAdapter.notifyDataSetChanged();
                        fileList.scrollToPosition(position);
                        Toast.makeText(getActivity(), "File renamed successfully!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.hideKeyboard(getActivity());
                    fileList.scrollToPosition(position);
                    Toast.makeText(getActivity(), "Must fill some name.", Toast.LENGTH_LONG).show();
                }
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!getActivity().isFinishing())
                    dialog.dismiss();
            }
        });

        alertDialogBuilder.setView(mView);
        alertDialogBuilder.show();
    }

    /**
     * position indexes fileNames in the order the last loadFiles call left it.
     */
    @Override
    public void onItemClick(int position) {
        String fileName = this.fileNames.get(position);
        showFileDialog(fileName, position);
    }

    /**
     * Clears the three lists and refills them from exportDir sorted by sortKey: "dateAsc",
     * "nameAsc", "nameDesc", or any other value meaning newest first. Each branch also highlights
     * the active sort control, sets its arrow and commits the key to preferences under "sort",
     * which the click handlers read to toggle direction. The sort views and prefs must already be
     * set, since every branch writes to them. When the directory can't be listed, the lists stay
     * empty and no adapter is built.
     */
    public void loadFiles(String sortKey) {
        fileNames.clear();
        fileDates.clear();
        fileSizes.clear();
        // list() returns null when the folder doesn't exist or can't be read.
        if (exportDir.list() != null) {
            File[] list = exportDir.listFiles();

            if (sortKey.equals("dateAsc")) {
                // Oldest first; equal timestamps compare as 0 and keep their listed order.
                Arrays.sort(list, new Comparator<File>() {
                    @Override
                    public int compare(final File o1, final File o2) {
                        if (o1.lastModified() < o2.lastModified()) {
                            return -1;
                        } else if (o1.lastModified() > o2.lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                sortNameLayout.setBackgroundColor(Color.WHITE);
                sortDateLayout.setBackgroundColor(Color.LTGRAY);
                dateArrow.setBackgroundResource(R.drawable.ic_arrow_up);
                // commit writes synchronously, so the saved key is in place before the next sort
                // click reads it.
                prefs.edit().putString("sort", "dateAsc").commit();
            } else if (sortKey.equals("nameDesc")) {
                // Reverse of String.compareTo, which compares char codes, so lowercase names come
                // before uppercase ones, e.g. "alpha" before "Zeta".
                Arrays.sort(list, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return object2.getName().compareTo(object1.getName());
                    }

                });
                sortNameLayout.setBackgroundColor(Color.LTGRAY);
                sortDateLayout.setBackgroundColor(Color.WHITE);
                nameArrow.setBackgroundResource(R.drawable.ic_arrow_down);
                prefs.edit().putString("sort", "nameDesc").commit();
            } else if (sortKey.equals("nameAsc")) {
                // Case-sensitive ascending order: uppercase names sort before lowercase, e.g.
                // "Zeta" before "alpha".
                Arrays.sort(list, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return object1.getName().compareTo(object2.getName());
                    }
                });
                sortNameLayout.setBackgroundColor(Color.LTGRAY);
                sortDateLayout.setBackgroundColor(Color.WHITE);
                nameArrow.setBackgroundResource(R.drawable.ic_arrow_up);
                prefs.edit().putString("sort", "nameAsc").commit();
            } else {
                // Any key not matched above, including the default "dateDesc", sorts newest first
                // and stores "dateDesc".
                Arrays.sort(list, new Comparator<File>() {
                    @Override
                    public int compare(final File o1, final File o2) {
                        if (o1.lastModified() > o2.lastModified()) {
                            return -1;
                        } else if (o1.lastModified() < o2.lastModified()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                sortNameLayout.setBackgroundColor(Color.WHITE);
                sortDateLayout.setBackgroundColor(Color.LTGRAY);
                dateArrow.setBackgroundResource(R.drawable.ic_arrow_down);
                prefs.edit().putString("sort", "dateDesc").commit();
            }

            for (int i = 0; i < list.length; i++) {
                String fileItem = list[i].toString();
                // Strips the folder prefix to get the bare name; the File is then rebuilt from
                // that name, so the name, date and size all come from one path.
                String sub = fileItem.replace(storageRoot + exportsPath, "");

                File file = new File(storageRoot + exportsPath + sub);
                fileNames.add(sub.replace(storageRoot + exportsPath, ""));
                Date lastModDate = new Date(file.lastModified());
                // 12-hour clock with an AM/PM marker, in the device's default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss a");
                fileDates.add(dateFormat.format(lastModDate));
                long length = file.length();
                // Sizes use decimal units, so 2,048 bytes gives exp 1 and shows as "2.0 kB".
                fileSizes.add(formatFileSize(length, true));

            }

            // A new adapter over the same three lists is made on every load, and exportAdapter
            // always points to it, but it is set on the RecyclerView only when at least one file
            // was found.
            exportAdapter = new ExportListAdapter(this.getActivity(), fileNames, fileDates, fileSizes, this);
            if (!fileNames.isEmpty()) {
                fileList.setAdapter(exportAdapter);
                exportAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fails fast with a RuntimeException when the host doesn't implement
     * FragmentInteractionListener; the check is the only use made of that interface here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            FragmentInteractionListener mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Enables the options menu, reads optional arguments and opens the private preferences file
     * "p" that holds the sort key. prefs has to be set here because onCreateView ends with
     * loadFiles, which reads and writes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        prefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);
        StorageFiles.getExportsDir();
    }

    /**
     * Order matters here: the sort views and the three lists are created before the closing
     * loadFiles call, which fills the lists and styles the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.exports_fragment, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("Exports");
        toolbar.setSubtitle(storageRoot + exportsPath);
        toolbar.setNavigationOnClickListener(v -> navigateBack());

        // The listener reloads after each close, so an ad shown once is replaced by a fresh one.
        if (adsEnabled) {
            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(getString(R.string.inters_ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                }
            });
            loadAd();
        }

        fileList = rootView.findViewById(R.id.listDwnld);
        fileList.setLayoutManager(new LinearLayoutManager(getActivity()));
        sortNameLayout = rootView.findViewById(R.id.layoutSortName);
        sortDateLayout = rootView.findViewById(R.id.layoutSortDate);
        nameArrow = rootView.findViewById(R.id.imageArraowName);
        dateArrow = rootView.findViewById(R.id.imageArrowDate);
        sortNameLayout.setBackgroundColor(Color.WHITE);
        sortDateLayout.setBackgroundColor(Color.LTGRAY);
        // Toggles name order: a saved "nameAsc" becomes "nameDesc", and any other saved key,
        // including a date key, becomes "nameAsc".
        sortNameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sortNameLayout.setBackgroundColor(Color.LTGRAY);
                sortDateLayout.setBackgroundColor(Color.WHITE);
                Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
                exportDir = new File(storageRoot + exportsPath);
                if (prefs.getString("sort", "dateDesc").equals("nameAsc")) {
                    loadFiles("nameDesc");
                } else {
                    loadFiles("nameAsc");
                }
            }
        });
        // Toggles date order the same way: a saved "dateAsc" becomes "dateDesc", and anything else
        // becomes "dateAsc".
        sortDateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (prefs.getString("sort", "dateDesc").equals("dateAsc")) {
                    loadFiles("dateDesc");
                } else {
                    loadFiles("dateAsc");
                }
            }
        });

        File folder = new File(storageRoot + exportsPath);
        fileNames = new ArrayList<>();
        fileDates = new ArrayList<>();
        fileSizes = new ArrayList<>();
        exportDir = folder;
        // Restores the last saved order, or newest first when nothing is saved yet.
        loadFiles(prefs.getString("sort", "dateDesc"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        inForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
    }

    /**
     * Opens the action dialog for one file with open, share, rename and delete buttons. fileName
     * and position are captured by each handler, so they must still match the lists when a button
     * is tapped. The buttons live in the inflated view, so their listeners are set on that same
     * view after show().
     */
    void showFileDialog(final String fileName, final int position) {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_exports, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(fileName);

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        alertDialogBuilder.setView(mView);

        final AlertDialog dialog = alertDialogBuilder.show();
        Button okdialog = mView.findViewById(R.id.okdialog);
        Button opendialog = mView.findViewById(R.id.opendialog);
        Button sharedialog = mView.findViewById(R.id.sharedialog);
        Button deletedialog = mView.findViewById(R.id.deletedialog);
        Button renamedialog = mView.findViewById(R.id.renamedialog);
        // This dialog hides the OK button and shows the rename button.
        okdialog.setVisibility(View.GONE);
        renamedialog.setVisibility(View.VISIBLE);

        // With ads on and the fragment resumed, a loaded interstitial is shown over the dialog;
        // when either condition fails only the foreground flag is logged.
        if (adsEnabled && inForeground) {
            if (interstitialAd.isLoaded()) {
                adShown = true;
                interstitialAd.show();
            }
        } else {
            Log.d("mIsInForegroundMode", "" + inForeground);
        }
        opendialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                File file = new File(storageRoot + exportsPath + fileName);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                // The file is passed as a content URI from StorageFiles with read permission
                // granted to the receiving app, and the MIME type is worked out from that URI.
                Uri fileUri = StorageFiles.getUriForFile(getContext(), file);
                intent.setDataAndType(fileUri, IntentUtils.getMimeType(getActivity(), fileUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExportsFragment.this.getActivity());
                    builder.setTitle("No Application Found");
                    builder.setMessage("Download one from Android Market?");
                    builder.setPositiveButton("Yes, Please",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent marketIntent = new Intent(
                                            Intent.ACTION_VIEW);
                                    marketIntent.setData(Uri
                                            .parse("market://details?id=com.adobe.reader"));
                                    startActivity(marketIntent);
                                }
                            });
                    builder.setNegativeButton("No, Thanks", null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                }

                // The action dialog closes whether or not an app was found.
                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                }

            }
        });
        // Sharing leaves the action dialog open, unlike open, rename and delete.
        sharedialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                File file = new File(storageRoot + exportsPath + fileName);
                Uri fileUri = StorageFiles.getUriForFile(getContext(), file);
                IntentUtils.shareFile(getContext(), R.string.email_body,
                        fileUri, IntentUtils.getMimeType(getActivity(), fileUri));

            }
        });
        // The rename dialog is a separate dialog, so dismissing this one after showing it leaves
        // the rename dialog on screen.
        renamedialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showRenameDialog(fileName, position);
                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        deletedialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                File file = new File(storageRoot + exportsPath + fileName);
                // The lists change only when the file is really deleted, and all three at the same
                // position so they stay aligned; a failed delete just closes the dialog.
                if (file.delete()) {
                    fileNames.remove(position);
                    fileDates.remove(position);
                    fileSizes.remove(position);
                    exportAdapter.notifyDataSetChanged();
                }
                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                } else {
                    return false;
                }
            }
        });

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * Marker interface the host context must implement; it declares no methods.
     */
    public interface FragmentInteractionListener {
    }
}
