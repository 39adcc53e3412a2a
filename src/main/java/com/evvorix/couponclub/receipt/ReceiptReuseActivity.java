/*
 * Lists the receipts returned by CouponController.retrieveSendReceipts so the user can pick one to
 * reuse. onCreate loads the list once into mReceipts, and the inner ReceiptAdapter reads that same
 * list for its count, rows and items. Tapping a row hands that receipt's uriList back to the
 * caller with RESULT_OK and finishes. The close menu item finishes without setting any result.
 */
package com.evvorix.couponclub.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.coupon.CouponController;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedActivity;
import com.evvorix.stdlib.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ReceiptReuseActivity extends GATrackedActivity implements AdapterView.OnItemClickListener {

    /**
     * Assigned only in onCreate; may be null, which getCount treats as an empty list.
     */
    private ArrayList<ReceiptModel> mReceipts;
    private ReceiptAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.receipt_reuse_activity);

        mReceipts = CouponController.retrieveSendReceipts(this);
        mAdapter = new ReceiptAdapter();

        ListView lv = (ListView) findViewById(R.id.receipt_reuse_list_view);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
        // When the adapter reports zero rows, including for a null list, the ListView shows
        // receipt_reuse_empty in place of the list.
        lv.setEmptyView(findViewById(R.id.receipt_reuse_empty));

        updateActionBar();
        updateTypefaces();
    }

    protected void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // With home and up both disabled, the screen can be left only through the close menu item,
        // a row tap or the system back action.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        SpannableString s = new SpannableString(getResources().getString(R.string.receipt_reuse_label));
        // The span runs from 0 to the full length, so every character of the title gets Lato
        // Light.
        s.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(this)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    protected void updateTypefaces() {
        TextView tv = (TextView) findViewById(R.id.receipt_reuse_empty);
        tv.setTypeface(FontUtil.LatoLight(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reported on every resume, not only on creation, so coming back to this screen is counted
        // again.
        Utils.createGAScreenView(this, "receipt_reuse");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.receipt_reuse_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            // Finishes without setResult, so the caller receives no uriList.
            case R.id.receipt_reuse_close: {
                finish();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    /**
     * Adapter and holder for the receipt list
     */

    static class ViewHolder {
        public TextView name;
        public TextView created;
    }

    protected class ReceiptAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returning 0 for a null list keeps the ListView from ever calling getItem or getView
            // against it.
            return mReceipts == null ? 0 : mReceipts.size();
        }

        @Override
        public Object getItem(int i) {
            return mReceipts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; onItemClick also indexes by position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup vg) {

            ReceiptModel receipt = mReceipts.get(i);

            ViewHolder holder;

            // New row: inflate with parent vg but without attaching, since the ListView attaches
            // it. Fonts are set only here because they stay on the views when rows are recycled.
            if (view == null) {
                holder = new ViewHolder();

                view = LayoutInflater.from(ReceiptReuseActivity.this).inflate(R.layout.receipt_reuse_item, vg, false);

                TextView tv = (TextView) view.findViewById(R.id.receipt_reuse_item_label);
                tv.setTypeface(FontUtil.Lato(ReceiptReuseActivity.this));

                holder.name = (TextView) view.findViewById(R.id.receipt_reuse_item_name);
                holder.name.setTypeface(FontUtil.Lato(ReceiptReuseActivity.this));

                holder.created = (TextView) view.findViewById(R.id.receipt_reuse_item_created);
                holder.created.setTypeface(FontUtil.Lato(ReceiptReuseActivity.this));

                view.setTag(holder);

            } else {
                // Recycled row: the holder from the tag already points at views that have their
                // fonts set, so only the texts change below.
                holder = (ViewHolder) view.getTag();
            }

            holder.name.setText(receipt.name);
            // Day-month-year, a bar, then hour:minute on a 24-hour clock; a new formatter is built
            // for each row.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy | HH:mm");
            holder.created.setText(df.format(receipt.created));

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The click position is used directly as the index into mReceipts, since no header views
        // are added to the list.
        ReceiptModel receipt = mReceipts.get(i);
        Intent intent = new Intent();
        // The caller reads the chosen receipt's URIs from the result intent under the "uriList"
        // key.
        intent.putExtra("uriList", receipt.uriList);
        setResult(RESULT_OK, intent);
        finish();
    }
}
