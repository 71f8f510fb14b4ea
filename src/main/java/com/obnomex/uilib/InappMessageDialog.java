/*
 * Dialog fragment that shows in-app messages in one of two modes chosen from its arguments. With a
 * non-empty pendingMessages list, onCreateView pages through the messages one at a time.
 * refreshPage shows the current one as HTML in htmlWebView or as plain text in bodyText, and
 * PageNavClickListener moves pageIndex. Otherwise bindViews shows up to three fixed HTML strings,
 * hello, update and eol, each in its own web view. Radio tabs switch between them, and their
 * listeners flip visibility. Messages shown in paging mode are reported to InAppMessages as shown.
 */
package com.obnomex.uilib;

import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.p4p.inappmsg.InappMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InappMessageDialog extends P4PDialogFragment {

    private static final String TAG = InappMessageDialog.class.getSimpleName();
    /**
     * Messages to page through, taken from the arguments; when null or empty, onCreateView uses
     * the tab mode of bindViews instead.
     */
    ArrayList<InappMessage> pendingMessages = null;
    /**
     * Set together with pageIndex in onCreateView and PageNavClickListener to
     * pendingMessages.get(pageIndex) before refreshPage runs.
     */
    InappMessage currentMessage = null;
    /**
     * The three web views are package-visible so the tab listeners can switch which one is shown.
     */
    WebView htmlWebView;
    WebView updateWebView;
    /**
     * Looked up only in paging mode with two or more messages; otherwise they stay null.
     */
    ImageButton prevButton;
    ImageButton nextButton;
    WebView eolWebView;
    private TextView bodyText;
    private View closeView;
    private RadioButton helloRadio;
    private RadioButton updateRadio;
    private RadioButton eolRadio;
    private TextView pageCounter;
    private View contentView;
    private View navBar;
    /**
     * Layout inflated in onCreateView. The simple layout selects different background colours and,
     * in tab mode, removes the navigation bar.
     */
    private int layoutResId;
    /**
     * HTML for the three tabs; a null string disables and hides its tab.
     */
    private String updateMessage;
    private String helloMessage;
    private String eolMessage;
    private boolean fullScreen = false;
    /**
     * Listeners are built with the fragment and each holds this dialog, so the same instances are
     * attached on every view creation.
     */
    private View.OnClickListener closeListener = new DialogCloseListener(this);
    private CompoundButton.OnCheckedChangeListener helloCheckedListener = new FirstPageCheckedListener(this);
    private CompoundButton.OnCheckedChangeListener updateCheckedListener = new SecondPageCheckedListener(this);
    private CompoundButton.OnCheckedChangeListener eolCheckedListener = new ThirdPageCheckedListener(this);
    private final View.OnClickListener navListener = new PageNavClickListener(this);
    int pageIndex;

    /**
     * Read each time views are bound. When true, each web view gets an InappWebViewClient; when
     * false, InappBrowserActivity sets the client up.
     */
    public static boolean useCustomClient = false;

    /**
     * Sets up tab mode. The first non-null text, in the order hello, update, eol, starts checked
     * with its web view visible. Tabs without text are disabled and gone. The remaining tabs are
     * loaded and collected in order so that matching tab backgrounds can be applied.
     */
    private View bindViews(final View view) {
        contentView = view.findViewById(R.id.message_tabs);
        navBar = view.findViewById(R.id.nav_bar);
        // Tab mode shows the tab area and hides the navigation bar; paging mode does the reverse.
        contentView.setVisibility(View.VISIBLE);
        navBar.setVisibility(View.INVISIBLE);
        bodyText = (TextView) view.findViewById(R.id.message_text);
        bodyText.setVisibility(View.GONE);
        closeView = view.findViewById(R.id.close_button);
        closeView.setOnClickListener(closeListener);
        helloRadio = (RadioButton) view.findViewById(R.id.hello_radio);
        helloRadio.setOnCheckedChangeListener(helloCheckedListener);
        updateRadio = (RadioButton) view.findViewById(R.id.update_radio);
        updateRadio.setOnCheckedChangeListener(updateCheckedListener);
        eolRadio = (RadioButton) view.findViewById(R.id.eol_radio);
        eolRadio.setOnCheckedChangeListener(eolCheckedListener);
        htmlWebView = (WebView) view.findViewById(R.id.html_webview);
        htmlWebView.setVisibility(View.INVISIBLE);
        htmlWebView.setTag(this);

        if (useCustomClient) {
            htmlWebView.setWebViewClient(new InappWebViewClient(this, (byte) 0));
        } else {
            InappBrowserActivity.setupWebViewClient(htmlWebView, null, true);
        }

        updateWebView = (WebView) view.findViewById(R.id.update_webview);
        updateWebView.setVisibility(View.INVISIBLE);
        updateWebView.setTag(this);

        if (useCustomClient) {
            updateWebView.setWebViewClient(new InappWebViewClient(this, (byte) 0));
        } else {
            InappBrowserActivity.setupWebViewClient(updateWebView, null, true);
        }

        eolWebView = (WebView) view.findViewById(R.id.eol_webview);
        if (useCustomClient) {
            eolWebView.setWebViewClient(new InappWebViewClient(this, (byte) 0));
        } else {
            InappBrowserActivity.setupWebViewClient(eolWebView, null, true);
        }
        eolWebView.setVisibility(View.INVISIBLE);
        eolWebView.setTag(this);
        // setLayerType exists only from API 11, hence the version guard; all three web views draw
        // in software.
        if (Build.VERSION.SDK_INT >= 11) {
            htmlWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (helloMessage == null) {
            helloRadio.setEnabled(false);
        } else {
            // The listener was attached above, so setChecked also runs helloCheckedListener, which
            // hides the other two web views.
            helloRadio.setChecked(true);
            htmlWebView.setVisibility(View.VISIBLE);
        }
        if (updateMessage == null) {
            updateRadio.setEnabled(false);
        } else {
            // Update starts checked only when there is no hello text, and eol only when neither of
            // the others has text.
            if (helloMessage == null) {
                updateRadio.setChecked(true);
                updateWebView.setVisibility(View.VISIBLE);
            }
        }
        if (eolMessage == null) {
            eolRadio.setEnabled(false);
        } else {
            if (helloMessage == null && updateMessage == null) {
                eolRadio.setChecked(true);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }
        // Holds the tabs that have text, in the order hello, update, eol; the capacity of 5 is
        // only an initial size.
        final ArrayList<RadioButton> enabledButtons = new ArrayList<RadioButton>(5);
        if (helloMessage == null) {
            helloRadio.setVisibility(View.GONE);
        } else {
            try {
                // The UTF-8 bytes are sent as base64, with the charset stated in the MIME type, so
                // every character of the HTML reaches loadData unchanged.
                final byte[] bytes = helloMessage.getBytes("UTF-8");
                final String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                htmlWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            enabledButtons.add(helloRadio);
        }
        if (updateMessage == null) {
            updateRadio.setVisibility(View.GONE);
        } else {
            try {

                final byte[] bytes = updateMessage.getBytes("UTF-8");
                final String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                updateWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            enabledButtons.add(updateRadio);
        }
        if (eolMessage == null) {
            eolRadio.setVisibility(View.GONE);
        } else {
            try {

                final byte[] bytes = eolMessage.getBytes("UTF-8");
                final String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                eolWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            enabledButtons.add(eolRadio);
        }
        // The simple layout removes the navigation bar entirely, and a single tab is made
        // invisible while keeping its space.
        if (layoutResId == R.layout.inapp_message_simple) {
            navBar.setVisibility(View.GONE);
            if (enabledButtons.size() == 1) {
                enabledButtons.get(0).setVisibility(View.INVISIBLE);
            }

            htmlWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_simple_background));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_simple_background));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_simple_background));
        } else {

            htmlWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
            // The number of tabs left picks their backgrounds. One tab is hidden, two get left and
            // right ends, and three also get a middle. With zero, every tab is already gone.
            switch (enabledButtons.size()) {
            case 1:
                enabledButtons.get(0).setVisibility(View.INVISIBLE);
                break;
            case 2:
                enabledButtons.get(0).setBackgroundResource(R.drawable.tab_left);
                enabledButtons.get(1).setBackgroundResource(R.drawable.tab_right);
                break;
            case 3:
                enabledButtons.get(0).setBackgroundResource(R.drawable.tab_left);
                enabledButtons.get(1).setBackgroundResource(R.drawable.tab_middle);
                enabledButtons.get(2).setBackgroundResource(R.drawable.tab_right);
                break;
            }

        }
        return view;
    }

    /**
     * Shows currentMessage. A type equal to "HTML" loads its view URL, or otherwise its body as
     * base64 HTML, into htmlWebView. Any other type puts its body into bodyText. Exceptions while
     * loading are swallowed, and recordMessage runs only when loading got that far.
     */
    void refreshPage() {
        if (currentMessage != null) {
            if (pendingMessages.size() > 1) {
                // Updated only with two or more messages, the same case in which pageCounter was
                // looked up. Example: pageIndex 1 of three messages reads "2 / 3".
                pageCounter.setText(this.pageIndex + 1 + " / " + this.pendingMessages.size());
            }
            if (currentMessage.getType().equals("HTML")) {
                bodyText.setVisibility(View.INVISIBLE);
                htmlWebView.setVisibility(View.VISIBLE);
                try {
                    // With no view URL, the body itself is loaded as HTML data.
                    String viewURL = currentMessage.getViewUrl();
                    if (viewURL == null) {
                        final byte[] bytes = currentMessage.getBody().getBytes("UTF-8");
                        htmlWebView.loadData(Base64.encodeToString(bytes, Base64.DEFAULT), "text/html; charset=utf-8", "base64");
                    } else {
                        htmlWebView.loadUrl(viewURL);
                    }
                    recordMessage(currentMessage);
                } catch (final Exception e) {
                }

            } else {
                try {
                    bodyText.setVisibility(View.VISIBLE);
                    htmlWebView.setVisibility(View.INVISIBLE);
                    bodyText.setText(currentMessage.getBody());
                    recordMessage(currentMessage);
                } catch (final Exception e) {
                }
            }

        }
    }

    /**
     * Called by DialogCloseListener when the close button is clicked.
     */
    protected void closeDialog() {
        dismiss();
    }

    /**
     * Reports currentMessage to the shared InAppMessages instance as shown, passing null as the
     * first argument.
     */
    protected void recordMessage(final InappMessage message) {
        InAppMessages.getInstance()
                .markShown(null, currentMessage);
    }

    /**
     * Reads all configuration from the arguments bundle, so the fragment must be created with one.
     * Missing strings come back null, which hides the matching tab, and a missing flag is false.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = getArguments().getInt("dialogLayoutResId");
        pendingMessages = getArguments().getParcelableArrayList("pendingMessages");
        updateMessage = getArguments().getString("updateMessageString");
        helloMessage = getArguments().getString("helloMessageString");
        eolMessage = getArguments().getString("eolMessageString");
        fullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");

    }

    /**
     * Inflates layoutResId, then goes to tab mode through bindViews when there are no pending
     * messages, or sets up paging mode itself otherwise.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = null;
        view = inflater.inflate(layoutResId, container, false);
        if (this.pendingMessages == null || this.pendingMessages.size() <= 0) {
            view = bindViews(view);
            return view;

        }
        // Paging mode shows one message at a time through htmlWebView or bodyText, so the tab area
        // and the other two web views are hidden.
        contentView = view.findViewById(R.id.message_tabs);
        navBar = view.findViewById(R.id.nav_bar);
        closeView = view.findViewById(R.id.close_button);
        closeView.setOnClickListener(closeListener);
        htmlWebView = (WebView) view.findViewById(R.id.html_webview);
        htmlWebView.setVisibility(View.INVISIBLE);
        htmlWebView.setTag(this);

        if (useCustomClient) {
            htmlWebView.setWebViewClient(new InappWebViewClient(this, (byte) 0));
        } else {
            InappBrowserActivity.setupWebViewClient(htmlWebView, null, true);
        }

        updateWebView = (WebView) view.findViewById(R.id.update_webview);

        if (useCustomClient) {
            updateWebView.setWebViewClient(new InappWebViewClient(this, (byte) 0));
        } else {
            InappBrowserActivity.setupWebViewClient(updateWebView, null, true);
        }

        updateWebView.setVisibility(View.GONE);
        updateWebView.setTag(this);
        eolWebView = (WebView) view.findViewById(R.id.eol_webview);
        if (useCustomClient) {
            eolWebView.setWebViewClient(new InappWebViewClient(this, (byte) 0));
        } else {
            InappBrowserActivity.setupWebViewClient(eolWebView, null, true);
        }

        eolWebView.setVisibility(View.GONE);
        eolWebView.setTag(this);
        bodyText = (TextView) view.findViewById(R.id.message_text);
        bodyText.setVisibility(View.INVISIBLE);
        // Lets long plain-text bodies scroll inside bodyText.
        bodyText.setMovementMethod(new ScrollingMovementMethod());
        if (Build.VERSION.SDK_INT >= 11) {
            htmlWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        contentView.setVisibility(View.GONE);
        // With a single message the navigation bar stays invisible and the navigation views stay
        // unset. refreshPage touches pageCounter only when there are two or more messages.
        if ((this.pendingMessages == null) || (this.pendingMessages.size() <= 1)) {
            navBar.setVisibility(View.INVISIBLE);
        } else {
            navBar.setVisibility(View.VISIBLE);
            prevButton = (ImageButton) view.findViewById(R.id.prev_button);
            prevButton.setOnClickListener(navListener);
            nextButton = (ImageButton) view.findViewById(R.id.next_button);
            nextButton.setOnClickListener(navListener);
            pageCounter = (TextView) view.findViewById(R.id.page_counter);
        }
        // Paging always restarts at the first message whenever the view is created.
        this.pageIndex = 0;
        if (this.pendingMessages != null && this.pendingMessages.size() > 0) {
            currentMessage = this.pendingMessages.get(this.pageIndex);
            refreshPage();
        }
        if (layoutResId == R.layout.inapp_message_simple) {
            htmlWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_simple_background));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_simple_background));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_simple_background));
        } else {
            htmlWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.inapp_message_background));
        }
        return view;
    }

    /**
     * Runs after super.onStart has shown the dialog, so the layout set here replaces the window's
     * default size. getDialog is null when the fragment is not shown as a dialog, and then nothing
     * happens.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && fullScreen) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


}
