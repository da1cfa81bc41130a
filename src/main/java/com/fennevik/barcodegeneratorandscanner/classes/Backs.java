/*
 * Keeps the local database in step with a remote Firebase Realtime Database and tells the rest of
 * the app through broadcasts. The Product and Codes child listeners react to remote additions and
 * removals by saving to or deleting from the local database helper. They then send a broadcast on
 * FILTER_PRODUCT_CHANGE or FILTER_CODE_CHANGE carrying an "action" extra. Removing a product
 * cascades through deleteProductCodes: it queries the remote codes by product name, deletes each
 * match locally and remotely, and then deletes the product locally.
 */
package com.fennevik.barcodegeneratorandscanner.classes;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.fennevik.barcodegeneratorandscanner.utils.App;

import java.util.HashMap;
import java.util.Map;

public class Backs {
    /**
     * Builds an intent whose action is the filter string and copies every map entry into it as a
     * string extra; an empty map sends a bare intent, the same as the two-argument overload.
     */
    public static void broadcast(Context mContext, HashMap<String, String> extras, String FILTER) {
        Intent intent = new Intent(FILTER);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        mContext.sendBroadcast(intent);
    }

    public static void broadcast(Context mContext, String FILTER) {
        mContext.sendBroadcast(new Intent(FILTER));
    }

    /**
     * Reads the remote codes node once instead of keeping a live listener. Each code whose
     * productName matches is deleted from the local table by code and type, and from the remote
     * node under its no key. The product row is then deleted and a "deleted" broadcast is sent,
     * even when no code matched.
     */
    private static void deleteProductCodes(Context context, String productName) {
        App.getInstance().getrCodes()
                .orderByChild("productName")
                .equalTo(productName)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshots) {
                        if (snapshots.exists()) {
                            for (DataSnapshot child : snapshots.getChildren()) {
                                com.fennevik.barcodegeneratorandscanner.classes.Codes codes =
                                        child.getValue(com.fennevik.barcodegeneratorandscanner.classes.Codes.class);
                                // A child that decodes to null is skipped; the product is still
                                // deleted below.
                                if (codes != null) {
                                    App.getInstance().getDatabaseHelper().deleteCode(codes.code, codes.type);
                                    // The code's no field is used as the child key for the remote
                                    // delete.
                                    App.getInstance().getrCodes().child(codes.no).removeValue();
                                }
                            }
                        }

                        //Delete product
                        App.getInstance().getDatabaseHelper().deleteProduct(productName);

                        //Broadcast product change
                        HashMap<String, String> extra = new HashMap<>();
                        extra.put("action", "deleted");
                        broadcast(context, extra, Constants.FILTER_PRODUCT_CHANGE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * Mirrors remote product entries into the local product table. A child's value is normally a
     * single product name string. When it is a map instead, the cast fails and the catch path
     * treats each map value as a product name.
     */
    public static class Product implements ChildEventListener {
        private final String TAG = "Backs$Product.java";
        private final Context context;

        public Product(Context context) {
            this.context = context;
        }

        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            Object keyValue = snapshot.getValue();
            try {
                // The cast throws ClassCastException for a non-string value such as a map, which
                // sends control to the catch block; a null value passes the cast and is skipped.
                String product = (String) keyValue;
                if (product != null) {
                    long newPro = App.getInstance().getDatabaseHelper().saveProduct(product);
                    // Only a saveProduct result above zero triggers the "added" broadcast.
                    if (newPro > 0) {
                        //Broadcast update
                        HashMap<String, String> extra = new HashMap<>();
                        extra.put("action", "added");
                        broadcast(context, extra, Constants.FILTER_PRODUCT_CHANGE);
                    }
                }
            } catch (Exception e) {
                // Logs the failure message and the raw value before trying the map form.
                App.getInstance().getCrashlytics().log(e.getMessage() + "\n" + keyValue);
                attemptPassProductSet(keyValue);
            }
        }

        /**
         * Handles a value that arrived as a map. Each non-null value is saved, and each save that
         * returns above zero sends its own "added" broadcast, so three new products send three
         * broadcasts. If the value is not a HashMap, or an entry is not a string, the exception is
         * logged and recorded. Entries saved before the failure stay saved.
         */
        private void attemptPassProductSet(Object keyValue) {
            try {
                HashMap<String, String> hashMap = (HashMap<String, String>) keyValue;

                for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                    String product = entry.getValue();
                    Log.e(TAG, "Product: " + product);
                    if (product != null) {
                        long newPro = App.getInstance().getDatabaseHelper().saveProduct(product);
                        if (newPro > 0) {
                            //Broadcast update
                            HashMap<String, String> extra = new HashMap<>();
                            extra.put("action", "added");
                            broadcast(context, extra, Constants.FILTER_PRODUCT_CHANGE);
                        }
                    }
                }
            } catch (Exception e2) {
                App.getInstance().getCrashlytics().log(e2.getMessage() + "\n" + keyValue.toString());
                App.getInstance().getCrashlytics().recordException(e2);
                e2.printStackTrace();
            }
        }

        /**
         * Walks the map the same way as the overload above, but for removals: each non-null value
         * is passed to deleteProductCodes. The flag makes a separate signature; false returns at
         * once, and onChildRemoved passes true.
         */
        private void attemptPassProductSet(Object keyValue, boolean doIt) {
            if (!doIt) return;

            try {
                HashMap<String, String> hashMap = (HashMap<String, String>) keyValue;

                for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                    String product = entry.getValue();
                    Log.e(TAG, "Product: " + product);
                    if (product != null) {
                        deleteProductCodes(context, product);
                    }
                }
            } catch (Exception e2) {
                App.getInstance().getCrashlytics().log(e2.getMessage() + "\n" + keyValue.toString());
                App.getInstance().getCrashlytics().recordException(e2);
                e2.printStackTrace();
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        }

        /**
         * A removed string child deletes that product and its codes. A map-valued child makes the
         * cast throw, and the map overload then deletes every product named in it.
         */
        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            //Products
            try {
                String product = (String) snapshot.getValue();
                if (product != null) {
                    deleteProductCodes(context, product);
                }
            } catch (Exception e) {
                attemptPassProductSet(snapshot.getValue(), true);
            }
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    }

    /**
     * Mirrors remote code entries into the local codes table and the shared in-memory list.
     */
    public static class Codes implements ChildEventListener {
        private Context context;

        public Codes(Context context) {
            this.context = context;
        }

        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            //New Code
            com.fennevik.barcodegeneratorandscanner.classes.Codes codes =
                    snapshot.getValue(com.fennevik.barcodegeneratorandscanner.classes.Codes.class);
            // Duplicates are judged by the pair of code and type. The same content in two formats
            // is stored twice, while a repeat of both is dropped silently.
            if (codes != null && !App.getInstance().getDatabaseHelper().isDuplicate(codes.code, codes.type)) {
                long l = App.getInstance().getDatabaseHelper().saveCode(codes);
                if (l > 0) {
                    //Broadcast code change
                    HashMap<String, String> extra = new HashMap<>();
                    extra.put("action", "added");
                    // code_no carries the code's no field so receivers can tell which code
                    // changed.
                    extra.put("code_no", codes.no);
                    broadcast(context, extra, Constants.FILTER_CODE_CHANGE);
                } else {
                    Toast.makeText(context, "Code adding failed", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            //Code removed
            com.fennevik.barcodegeneratorandscanner.classes.Codes codes =
                    snapshot.getValue(com.fennevik.barcodegeneratorandscanner.classes.Codes.class);
            if (codes != null) {
                // After deleting by code and type, the list is rebuilt from the whole local table
                // rather than by removing one element. Clear-then-addAll refills the same static
                // list object in place, so holders of list_codes see the reload before the adapter
                // is notified.
                App.getInstance().getDatabaseHelper().deleteCode(codes.code, codes.type);

                com.fennevik.barcodegeneratorandscanner.classes.Codes.list_codes.clear();
                com.fennevik.barcodegeneratorandscanner.classes.Codes.list_codes.addAll
                        (App.getInstance().getDatabaseHelper().getAllCodes());
                com.fennevik.barcodegeneratorandscanner.classes.Codes.getList_adapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    }

    /**
     * Single-method callback that receives a Models.Product to remove.
     */
    public interface RemoveProduct {
        public void remove(Models.Product product);
    }
}
