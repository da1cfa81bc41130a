/*
 * Adapter that draws each saved product as a row with its one-based position, its name and a
 * formatted count of attached codes. Removal is delegated: the remove control asks for
 * confirmation in an indefinite Snackbar and then hands the product to the RemoveProduct callback
 * supplied by the caller, which does the actual deletion. The caller's list is shared by
 * reference, so changes the caller makes appear after notifyDataSetChanged.
 */
package com.fennevik.barcodegeneratorandscanner.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.Backs;
import com.fennevik.barcodegeneratorandscanner.classes.Models;

import java.util.ArrayList;

public class ProductsList extends ArrayAdapter<Models.Product> {

    private LayoutInflater layoutInflater;
    private Context context;
    private ArrayList<Models.Product> products;
    private Backs.RemoveProduct removeProduct;

    public ProductsList(Context context, ArrayList<Models.Product> products, Backs.RemoveProduct removeProduct) {
        super(context, R.layout.single_product, products);
        this.products = products;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.removeProduct = removeProduct;
    }

    @Override
    public int getCount() {
        return products.size();
    }


    @Override
    public Models.Product getItem(int i) {
        return products.get(i);
    }


    @Override
    public long getItemId(int i) {
        // The id is just the position, so it is not stable across inserts or deletes.
        return i;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Models.Product product = products.get(position);
        Holder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.single_product, parent, false);
            holder = new Holder();
            holder.codes_count = view.findViewById(R.id.single_p_codes_counter);
            holder.counter = view.findViewById(R.id.single_p_counter);
            holder.name = view.findViewById(R.id.single_p_name);
            holder.remove = view.findViewById(R.id.single_p_remove);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        holder.name.setText(product.product_name);
        // The product_codes_count string is filled with codes_count and then parsed as HTML, so
        // the format string may contain markup.
        String codes_count = String.format(context.getString(R.string.product_codes_count), product.codes_count);
        Spanned s = Html.fromHtml(codes_count);
        holder.codes_count.setText(s);
        // Shown as position + 1, so the first row reads "1".
        holder.counter.setText(String.valueOf(position + 1));
        final Holder finalHolder = holder;
        holder.remove.setOnClickListener(v -> {
            // A product with any codes, e.g. codes_count 3, gets a warning that its codes will be
            // deleted too; with 0 codes a plain confirmation is shown.
            String message = product.codes_count > 0 ? "This product and attached codes will be deleted ?" : "Confirm deletion ?";
            Snackbar snackbar = Snackbar.make(finalHolder.remove, message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Yes, delete", v1 -> {
                        // The adapter does not remove the product from its list; refreshing is up
                        // to the callback's owner.
                        removeProduct.remove(product);
                    });
            snackbar.show();
        });
        return view;
    }

    /**
     * Holder
     */
    private class Holder {
        TextView counter;
        TextView name;
        TextView codes_count;
        TextView remove;

    }

}
