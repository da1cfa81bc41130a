/*
 * Adapter for a sticky-header list of generated codes, grouped under product-name headers. Each
 * row shows the code text, type and date, plus a barcode bitmap rendered from the code and its
 * type. The gallery and share buttons do not save or share anything themselves. They store the
 * row's image views, image name or content in static fields on Codes for other code to use. Delete
 * asks for confirmation in a Snackbar, removes the code remotely when signed in with sync on, then
 * deletes it locally, refills Codes.list_codes from the database and notifies the adapter that
 * Codes.getList_adapter returns.
 */
package com.fennevik.barcodegeneratorandscanner.adapters;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Constants;
import com.fennevik.barcodegeneratorandscanner.classes.Genbarcode;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.Events;
import com.fennevik.barcodegeneratorandscanner.utils.SharedPref;

import java.math.BigInteger;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CodesList extends ArrayAdapter<Codes> implements StickyListHeadersAdapter {
    /**
     * The same list passed to the superclass; getView, getHeaderView and getHeaderId all index
     * into it, so positions must match the superclass's count.
     */
    private final ArrayList<Codes> _codes;
    private LayoutInflater inflater;
    private String TAG = "CustomList.java";
    /**
     * One encoder instance is shared by every row.
     */
    private Genbarcode img = new Genbarcode();

    public CodesList(Context context, ArrayList<Codes> p_codes) {
        super(context, R.layout.list_single, p_codes);
        this._codes = p_codes;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        ViewDetailsHolder holder;
        final Codes code = _codes.get(position);
        // A recycled view reuses its holder from the tag. All listeners are reassigned on every
        // bind, so they capture the current row's code rather than the row the view last showed.
        if (view == null) {
            view = inflater.inflate(R.layout.list_single, parent, false);
            holder = new ViewDetailsHolder();
            holder.code_image = view.findViewById(R.id.img);
            holder.code = view.findViewById(R.id.codeGen);
            holder.code_image_text = view.findViewById(R.id.l_code_text);
            holder.image_with_text = view.findViewById(R.id.code_with_text);
            holder.code_type = view.findViewById(R.id.codeType);
            holder.code_date_time = view.findViewById(R.id.dateTime);
            holder.list_expandableLayout = view.findViewById(R.id.list_expandableLayout);
            holder.options_details = view.findViewById(R.id.options_details);
            holder.share = view.findViewById(R.id.single_share);
            holder.delete = view.findViewById(R.id.single_delete);
            holder.gallery = view.findViewById(R.id.single_gallery);

            view.setTag(holder);
        } else {
            holder = (ViewDetailsHolder) view.getTag();
        }

        holder.code_date_time.setText(code.date_gen);
        holder.code.setText(code.code);
        holder.code_image_text.setText(code.code);
        holder.code_type.setText(code.type);
        // App.IMG_SHOW_TEXT is read on each bind, so a changed setting applies as rows are
        // redrawn.
        holder.code_image_text.setVisibility(App.IMG_SHOW_TEXT ? View.VISIBLE : View.GONE);

        final ViewDetailsHolder finalHolder = holder;

        holder.gallery.setOnClickListener(v -> {
            Log.e(TAG, "Attempt gallery");
            Events.itemUsage("List codes", "Action", "Gallery");
            if (App.IMG_ASK_NAME) {
                Events.itemUsage("Gallery", "Action", "Ask name");
                // The default image name is the code followed by its type, e.g. code "12345" and
                // type "EAN_13" give "12345EAN_13".
                get_image_name_dialog(Others.getCurrentContext(), code.code.concat(code.type), finalHolder.image_with_text, finalHolder.code_image);
            } else {
                Events.itemUsage("Gallery", "Action", "Do not ask");
                // Without asking, the default name and this row's views are stored straight into
                // the static fields.
                Codes.image_name = code.code.concat(code.type);

                Codes.image_with_text_view = finalHolder.image_with_text;
                Codes.imageView = finalHolder.code_image;
            }

        });


        holder.share.setOnClickListener(v -> {
            Events.itemUsage("List codes", "Action", "Share");
            Codes.image_with_text_view = finalHolder.image_with_text;
            Codes.imageView = finalHolder.code_image;

            // Only the code text is stored as the share content; nothing is sent from this
            // handler.
            Codes.image_content = code.code;
            if (Codes.imageView == null) Log.e(TAG, "To share is null");

            Log.e(TAG, "Attempt share");

        });

        holder.delete.setOnClickListener(v -> {
            Snackbar snackbar = Snackbar
                    .make(finalHolder.delete, R.string.are_you_sure_you_want_to_delete, Snackbar.LENGTH_LONG)
                    .setAction(R.string.yes, v1 -> {
                        Events.itemUsage("List codes", "Action", "Delete");
                        // Remote delete
                        if (App.getInstance().getmAuth().getCurrentUser() != null) {
                            // The remote delete, keyed by code.no, happens only when signed in and
                            // NO_SYNC is empty; the local delete in updateAfterDelete runs in
                            // every case.
                            if (SharedPref.getSharedPref(Constants.NO_SYNC).isEmpty()) {
                                Events.itemUsage("Delete", "Action", "Online");
                                App.getInstance().getrCodes().child(code.no).removeValue();
                            }
                        }
                        updateAfterDelete(code);
                    });


            snackbar.show();
        });

        // Encoding failures go to Crashlytics. On failure or a null bitmap, the image view is left
        // empty rather than showing a recycled row's code.
        holder.code_image.setImageDrawable(null);
        try {
            // getFormat turns the type string into the encoder's format, so the bitmap always
            // matches the type shown in the row.
            Bitmap bmp = img.encodeAsBitmaps(code.code, img.getFormat(code.type));
            if (bmp != null) {
                holder.code_image.setImageBitmap(bmp);
            }
        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = App.getInstance().getCrashlytics();
            crashlytics.recordException(e);
            e.printStackTrace();
        }

        // Item click: log expansion and rotate the options
        view.setOnClickListener(v -> {
            onClickExpand(finalHolder.list_expandableLayout);
            createRotateAnimator(finalHolder.options_details, 0f, 360f).start();
        });
        return view;
    }

    /**
     * Deletes by code text and type together, so a code with the same text but another type
     * survives. This adapter's own _codes changes only if it is the same list object as
     * Codes.list_codes.
     */
    private void updateAfterDelete(Codes code) {
        App.getInstance().getDatabaseHelper().deleteCode(code.code, code.type);
        Codes.list_codes.clear();
        Codes.list_codes.addAll(App.getInstance().getDatabaseHelper().getAllCodes());
        Codes.getList_adapter().notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            // Inflated without a parent, so root layout parameters from the header layout are not
            // applied.
            view = inflater.inflate(R.layout.transaction_header_layout, null);
            holder.header_text = view.findViewById(R.id.header_text);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        // The header shows the product name, and getHeaderId hashes the same name, so every row
        // with that name sits under one header.
        CharSequence headerChar = _codes.get(position).productName;
        holder.header_text.setText(headerChar);
        return view;
    }

    @Override
    public long getHeaderId(int position) { // Simple headers ids
        // The header id is the low 64 bits of Others.md5(productName). Rows with the same product
        // name always share an id, and different names practically never do.
        return new BigInteger(Others.md5(_codes.get(position).productName), 16).longValue();
    }


    private class HeaderViewHolder {
        TextView header_text;

        public HeaderViewHolder() {

        }
    }

    /**
     * Only records an expand usage event.
     */
    private void onClickExpand(View expandableLayout) {
        Events.itemUsage("List codes", "Action", "Expand");
    }

    /**
     * Animate item rotation
     */
    private ObjectAnimator createRotateAnimator(final View view, float a, float b) {
        // A turn from 0 to 360 degrees over 800 ms ends at the starting angle, so the options view
        // looks unchanged once the spin stops.
        final ObjectAnimator oa = ObjectAnimator.ofFloat(view, "rotation", a, b);
        oa.setDuration(800);
        return oa;
    }

    /**
     * With empty input the set button shows an indefinite Snackbar and keeps the dialog open.
     * Non-empty input stores the typed name and dismisses. Cancelling by Back or a tap outside
     * stores the default name instead. A dismiss does not fire the cancel listener, so a typed
     * name is not overwritten.
     */
    private void get_image_name_dialog(Context c, final String name, final View view, final ImageView imgv) {
        final Dialog dialog = new Dialog(c, R.style.MyDialogTheme);
        dialog.setContentView(R.layout.get_image_name);
        dialog.setTitle("Ask for image name");
        Button set_name_btn = dialog.findViewById(R.id.set_name_btn);
        final TextInputEditText name_text = dialog.findViewById(R.id.name_text);

        set_name_btn.setOnClickListener(v -> {
            String t = name_text.getText().toString();
            if (TextUtils.isEmpty(t)) {
                Snackbar.make(name_text, "Enter name", Snackbar.LENGTH_INDEFINITE).show();
            } else {
                Codes.image_name = t;
                Codes.image_with_text_view = view;
                Codes.imageView = imgv;
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(dialogInterface -> {
            // Use default name
            Codes.image_name = name;
            Codes.image_with_text_view = view;
            Codes.imageView = imgv;
        });
        dialog.show();
    }

    /**
     * Caches one row's views in the view tag so recycled rows skip findViewById.
     */
    private class ViewDetailsHolder {
        private ImageView code_image;
        private TextView code;
        private TextView code_image_text;
        private View image_with_text;
        private TextView code_type;
        private TextView code_date_time;

        // Buttons
        private Button gallery;
        private Button share;
        private Button delete;
        private RelativeLayout list_expandableLayout;
        private LinearLayout options_details;
    }
}
