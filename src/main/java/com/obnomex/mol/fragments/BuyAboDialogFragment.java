/*
 * Shows a purchase dialog listing store products for one document's catalog. onResume reads the
 * "pdfDocumentId" argument and looks up the document and the root product group of its catalog. It
 * then builds one ProductOfferClickListener per visible product and asks the UserSession for those
 * product ids. onProductsLoaded answers by posting a ProductListUpdater, which turns the matched
 * offers into buttons inside productContainer, so onCreateView must have run before products
 * arrive. The cancel button triggers a back press and records a tracking event.
 */
package com.obnomex.mol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.mol.ThemedDialogFragment;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.Product;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.paylib.ProductsListener;
import com.obnomex.paylib.StoreProduct;
import com.obnomex.paylib.UserSession;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.List;

public final class BuyAboDialogFragment extends ThemedDialogFragment implements View.OnClickListener, ProductsListener {
	
	Issue document;
	ProductGroup issue;
	
	
	
	Button cancelButton;
	LinearLayout productContainer;
	TextView infoText;
	
	/**
	 * Rebuilt on each onResume; ProductListUpdater later removes entries with no matching store
	 * product, so after loading it holds only offers that got a button.
	 */
	List<ProductOfferClickListener> productItems = new ArrayList<ProductOfferClickListener>();
	
	
	@Override
	public void onProductsLoaded(final List<StoreProduct> products) {
		// The store callback can come after the fragment was detached; then there is no activity
		// to inflate buttons with, so the result is dropped.
		if(!(isAdded())) {
			return;
		}
		
		
		// Posting to the container runs the rebuild on the view's UI thread, whatever thread the
		// store callback came on.
		productContainer.post(new ProductListUpdater(this, products));
	}

	
	@Override
	public void onClick(View v) {
		if(v == cancelButton){
			getActivity().onBackPressed();
			Tracker.trackEvent(getActivity(), "Kaufen-Dialog / Abbrechen", "Kauf abgebrochen", 0L);
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.buy_abo_dialog_fragment, container, false);
		
		cancelButton = (Button) view.findViewById(R.id.buyAboCancelBtn);
		cancelButton.setOnClickListener(this);
		productContainer = (LinearLayout) view.findViewById(R.id.buyAboProdContainer);
		infoText = (TextView) view.findViewById(R.id.buyAboInfoText);
		
		infoText.setText(getString(R.string.buyAboText, getString(R.string.app_name)));
		
		return view;
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// -1 marks a missing argument; any negative id skips the whole lookup, so the dialog then
		// shows no products.
		int docId = getArguments().getInt("pdfDocumentId", -1);
		
		if(docId >= 0 && App.getInstance().getState() != null) {
			
			document = App.getInstance().getState().getPlacesJson().getDocumentById(docId);
			issue = document.getCatalog().getRoot();
			
			// Cleared first so a second onResume does not add the same offers twice.
			productItems.clear();
			
			for(Product p : issue.getVisibleProducts()) {
				productItems.add(new ProductOfferClickListener(this, p));
			}
			
			UserSession session = UserSession.getInstance();
			List<String> productIds = Product.toProductIds(issue.getVisibleProducts());
			DeviceSettings.getInstance().getLocale();
			session.requestProducts(this, productIds);
			
		}
		
	}
}
