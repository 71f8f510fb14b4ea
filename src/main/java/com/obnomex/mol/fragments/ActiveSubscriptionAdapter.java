/*
 * Builds a fixed list of HTML-formatted lines describing current billing state and serves them to
 * a list, one TextView per row. All the work happens once, in the constructor. First come warnings
 * from due license checks. Then comes one line per distinct subscription or single-issue purchase
 * that storage returns for the server date. getView only binds a prepared Spanned to a recycled or
 * newly inflated view, so the rows never change after construction.
 */
package com.obnomex.mol.fragments;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.billing.BillingRecord;
import com.obnomex.p4p.billing.LicenseCheck;
import com.obnomex.p4p.billing.Product;
import com.obnomex.p4p.billing.ProductCatalog;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.p4p.billing.PurchaseRecord;
import com.obnomex.p4p.billing.Subscription;
import com.obnomex.p4p.billing.SubscriptionStore;
import com.newscope.epaper.waz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

final class ActiveSubscriptionAdapter extends BaseAdapter {
    private String trialAboTemplate;
    /**
     * Rows in display order, filled only by the constructor, with warnings first.
     */
    private List<Spanned> items = new ArrayList<Spanned>();
    private String activeAboTemplate;
    private String singleIssueTemplate;
    private int layoutResId;
    private Context context;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }
        
        // The inflated layout's root must be a TextView, or this cast fails.
        TextView tv = (TextView)view;
        // Passing the SPANNABLE buffer type keeps the spans produced by Html.fromHtml.
        tv.setText(items.get(position), TextView.BufferType.SPANNABLE);
        
        return tv;
    }

    public ActiveSubscriptionAdapter(Context context, int layoutResId) {
        super();
        this.context = context;
        this.activeAboTemplate = context.getString(R.string.settActiveAboTemplate);
        this.singleIssueTemplate = context.getString(R.string.settActiveSingleIssueTemplate);
        this.trialAboTemplate = context.getString(R.string.settActiveTrialAboTemplate);
        this.layoutResId = R.layout.active_abo_list_item;
        
        SubscriptionStore su = App.get().getStorage();
        // Each warning string is HTML and becomes its own row, ahead of all billing lines.
        List<LicenseCheck> dueChecks = LicenseCheck.getDueChecks();
        if (dueChecks.size() > 0) {
            for (LicenseCheck licenseCheck : dueChecks) {
                for (String warning : licenseCheck.getWarnings()) {
                    Spanned warnSpanned = Html.fromHtml(warning);
                    items.add(warnSpanned);
                }
            }
        }
        
        SimpleDateFormat dateFmt = new SimpleDateFormat("dd.MM.yyyy");
        // Lines are collected as plain strings so duplicates can be found by string equality. For
        // example, two records of the same group ending on the same day format to the same string
        // and yield a single row.
        ArrayList<String> entryLines = new ArrayList<String>();
        ProductCatalog catalog = App.get().getState().getPlacesJson();
        // Only records that storage returns for the server's date are listed, and a record whose
        // group id is not in the catalog is skipped.
        for (BillingRecord rec : su.entriesOn(DeviceSettings.getServerDate())) {
            ProductGroup group = catalog.getGroupById(rec.getGroupId());
            if (group == null) {
                continue;
            }
            
            // This branch is tested first, so a record matching Subscription never reaches the
            // purchase branch. Each template receives the group name, then the date formatted as
            // day.month.year.
            if (activeAboTemplate != null && rec instanceof Subscription) {
                Subscription abo = (Subscription)rec;
                String delList = String.format(activeAboTemplate, group.getName(), dateFmt.format(abo.getEndDate()));
                // For a trial product id, the line just built is replaced by the trial template
                // with the same two arguments.
                if (this.trialAboTemplate != null && Product.isProbeId(abo.getProductId())) {
                    delList = String.format(trialAboTemplate, group.getName(), dateFmt.format(abo.getEndDate()));
                }
                
                if (!entryLines.contains(delList)) {
                    entryLines.add(delList);
                }
            } else if (singleIssueTemplate != null && rec instanceof PurchaseRecord) {
                // Single purchases show their start date rather than an end date.
                String delList = String.format(singleIssueTemplate, group.getName(), dateFmt.format(rec.getStartDate()));
                
                if (!entryLines.contains(delList)) {
                    entryLines.add(delList);
                }
            }
        }
        
        // Strings become Spanned only after de-duplication, keeping first-seen order.
        for (String string : entryLines) {
            items.add(Html.fromHtml(string));
        }
    }
}
