/*
 * Shows a swipeable set of articles from one PDF page, each in a WebView fragment. launchArticle
 * packs the page's media JSON, the selected media index, the media directory path and the raw page
 * index into intent extras, and onCreate reads those extras back to rebuild the page sources from
 * the repository. The selected item is always placed first, followed by the page's text and
 * rendered articles. A font size index is shared by the activity and its fragments: it is restored
 * from saved state or preferences, changed by the font buttons and written back to preferences in
 * onStop. The pager position is restored through the "artIdx" key and applied in onResume.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.App;
import com.obnomex.util.gui.PageIndicator;
import com.obnomex.util.gui.PageIndicatorAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener, PageIndicatorAdapter
{
    public static boolean debugMode = false;
    public int fontSizeIndex = 1;
    public List<com.obnomex.p4p.media.PageSource> articles;
    /**
     * Filled nowhere in this class; the font range comes from fontScaleLabels instead.
     */
    protected SparseArray<String> fontLabels = new SparseArray<String>();
    /**
     * Read from the "killProcessOnExit" extra; onBackPressed copies it into exitPending, and
     * onDestroy acts on exitPending.
     */
    protected boolean killProcessOnExit = false;
    protected boolean exitPending = false;
    protected boolean singleColumn = true;
    protected JSONArray mediaJson;
    protected File mediaDirectory;
    protected int rawPageStart;
    protected int rawPageIdx;
    /**
     * Its length bounds fontSizeIndex: with three labels, the valid indices are 0 to 2. The array
     * is also passed to the shared renderer.
     */
    protected String[] fontScaleLabels = { "100%", "130%", "160%" };
    protected com.obnomex.p4p.media.PageRepository mediaStore;
    protected ArticlePagerAdapter pagerAdapter;
    protected ArticleFragment currentFragment;
    protected ViewPager viewPager;
    protected PageIndicator indicator;
    protected TextView titleView;
    protected String titleFormat;
    protected int pendingIdx = 0;
    protected int initialIdx = 0;
    /**
     * Static, so one renderer is reused across activity instances; sharedRendererDir records which
     * media directory it was built for.
     */
    protected static com.obnomex.p4p.media.ArticleRenderer sharedRenderer = null;
    private static File sharedRendererDir = null;

    /**
     * launch the native PDF article viewer
     *
     * @param activity
     * @param mediaItem
     * @return true if the native viewer was actually launched
     */
    public static boolean launchArticle(Activity activity, com.obnomex.p4p.media.PageSource mediaItem, com.obnomex.p4p.media.PageRepository pageStore)
    {
        // Stays false if no article activity is configured or if anything in the try block throws,
        // so callers can fall back to another viewer.
        boolean articleViewLaunched = false;
        try
            {
            Class<?> articleActivity = PdfConstants.getInstance().articleActivity;

            if (articleActivity != null)
                {
                Intent intent = new Intent(activity, articleActivity);
                // The extra keys set here are the ones onCreate reads back; changing a key name
                // requires changing it in both places.
                JSONArray anArray = pageStore.getMediaJson(mediaItem.getRawPageIndex());
                String params = anArray.toString();
                intent.putExtra("pdfMediaJson", params);
                intent.putExtra("pdfSelectedMediaIdx", mediaItem.getMediaIndex());
                String dirPath = pageStore.getMediaDirectory().getAbsolutePath();
                intent.putExtra("pdfMediaDirPath", dirPath);
                intent.putExtra("pdfRawPageIdx", mediaItem.getRawPageIndex());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.article_open_enter, R.anim.article_open_exit);
                articleViewLaunched = true;
                }
            }
        catch (Throwable t)
            {
            Log.e("PDF", "Error launching article", t);
            }
        return articleViewLaunched;
    }

    public final void setFontSize(int sizeIdx)
    {
        try
            {
            // Out-of-range indices are ignored. Any failure in the reload, such as the fragment
            // not being set yet, is swallowed, and fontSizeIndex may already have changed by then.
            if (sizeIdx >= 0 && sizeIdx < fontScaleLabels.length)
                {
                fontSizeIndex = sizeIdx;
                currentFragment.loadArticle(viewPager.getCurrentItem());
                }
            }
        catch (Throwable t)
            {
            // silently ignore
            }
    }

    private int loadFontSize()
    {
        int idx = 1;
        try
            {
            // Reads the same preferences file and key that onStop writes. It falls back to index 1
            // when the value is missing or the read fails.
            SharedPreferences prefs = getSharedPreferences("pdfAV", MODE_PRIVATE);
            idx = prefs.getInt("pdfAvFontSize", 1);
            }
        catch (Throwable t)
            {}
        return idx;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);
        try
            {
            if (savedInstanceState != null)
                {
                // A saved instance state takes priority over the stored preference, so rotating
                // the device keeps the size in use rather than the last persisted one.
                fontSizeIndex = savedInstanceState.getInt("mSize", 1);
                }
            else
                {
                fontSizeIndex = loadFontSize();
                }

            articles = new ArrayList();
            mediaDirectory = new File(getIntent().getStringExtra("pdfMediaDirPath"));
            mediaStore = com.obnomex.p4p.media.DirectoryProvider.getRepository(mediaDirectory);
            String jsonSrc = getIntent().getStringExtra("pdfMediaJson");
            rawPageStart = getIntent().getIntExtra("pdfRawPageIdx", 0);
            // A missing JSON extra gives an empty array, so loadPages still receives a value.
            mediaJson = jsonSrc == null ? new JSONArray() : new JSONArray(jsonSrc);
            List<com.obnomex.p4p.media.PageSource> items = mediaStore.loadPages(mediaJson, rawPageStart);

            if (getIntent().hasExtra("CustomSetOfArticles") || getIntent().hasExtra("CustomSetOfArticlesFilePath"))
                {
                // The base loadCustomArticles returns false, so unless a subclass overrides it,
                // this path calls layoutOnBackBtn, which finishes the activity. initViews then
                // does nothing because isFinishing() is true.
                if (loadCustomArticles(articles, getIntent()))
                    {
                    initialIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                    }
                else
                    {
                    layoutOnBackBtn(null);
                    }
                }
            else
                {
                // The selected item is removed from items so it is not added a second time by the
                // loop. For example, with items [A, B, C] and selected index 1, B is removed, and
                // if A and C are text or rendered articles, articles becomes [B, A, C]. The
                // selected item is kept whatever its type.
                com.obnomex.p4p.media.PageSource selectedItem = items.remove(getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
                rawPageIdx = selectedItem.getPageNumber();
                articles.add(selectedItem);
                for (int i = 0; i < items.size(); ++i)
                    {
                    com.obnomex.p4p.media.PageSource mediaItem = items.get(i);
                    if (mediaItem instanceof com.obnomex.p4p.media.TextArticle
                        || mediaItem instanceof com.obnomex.p4p.media.RenderedArticle)
                        {
                        articles.add(mediaItem);
                        }
                    }
                }

            if (savedInstanceState != null)
                {
                // After recreation, the saved pager position replaces the initial index from
                // either path, and onResume applies it.
                initialIdx = savedInstanceState.getInt("artIdx", 0);
                }

            initViews(savedInstanceState);
            }
        catch (Throwable t)
            {
            // Any failure while building the list, including bad JSON or an out-of-range selected
            // index, closes the activity.
            Log.e("PDF", "Error launching article act", t);
            finish();
            }
    }

    /**
     * NOTE: The list "articles" has already been initialized.
     * You can add new page sources to it if needed.
     * 
     * @param resultList - the list that will contain the set articles to be displayed.
     * @param intent - the launching intent of this activity.
     * @return whether the set of articles was successfully loaded.
     */
    protected boolean loadCustomArticles(List<com.obnomex.p4p.media.PageSource> resultList, Intent intent)
    {
        // Hook for subclasses. Returning false makes onCreate close the activity.
        return false;
    }

    protected final String getArticleText(int position)
    {
        String content = null;
        if (articles.get(position) instanceof com.obnomex.p4p.media.TextArticle)
            {
            // Index 0 picks the small text and 1 the medium text. Any other value, including
            // indices above 2, picks the large text. The result is null for anything that is not a
            // TextArticle.
            switch (fontSizeIndex)
            {
            case 0:
                content = ((com.obnomex.p4p.media.TextArticle) articles.get(position)).getTextSmall();
                break;
            case 1:
                content = ((com.obnomex.p4p.media.TextArticle) articles.get(position)).getTextMedium();
                break;
            default:
                content = ((com.obnomex.p4p.media.TextArticle) articles.get(position)).getTextLarge();
            }
            }
        return content;
    }

    protected final com.obnomex.p4p.media.ArticleRenderer getArticleRenderer()
    {
        // The cached renderer is rebuilt when the media directory differs from the one it was
        // built for. The font index is fixed at construction, and later render calls pass their
        // own size.
        if (sharedRenderer == null || !mediaDirectory.equals(sharedRendererDir))
            {
            try
                {
                sharedRenderer = new com.obnomex.p4p.media.ArticleRenderer(getOutputDirectory(),
                                                                         mediaDirectory,
                                                                         fontScaleLabels,
                                                                         fontSizeIndex);
                sharedRendererDir = mediaDirectory;
                }
            catch (Throwable t)
                {
                t.printStackTrace();
                // If construction throws, the method still returns whatever sharedRenderer held
                // before, which may be null.
                finishActivity();
                }
            }
        return sharedRenderer;
    }

    protected void initViews(Bundle savedInstanceState)
    {
        if (!isFinishing())
            {
            setContentView(R.layout.pdf_article_view);
            // Must run after setContentView so that the findViewById calls below can find the
            // views.
            singleColumn = App.getInstance().isLargeScreen();
            ViewGroup g = (ViewGroup) findViewById(R.id.article_indicator_container);
            // The indicator gets one slot per article, so articles must be complete before this
            // runs.
            indicator = new PageIndicator(g, this, articles.size());
            if (savedInstanceState != null)
                {
                indicator.select(savedInstanceState.getInt("artIdx", 0), false);
                }

            titleView = (TextView) findViewById(R.id.article_title);
            titleFormat = getString(R.string.page_number_format);

            if (titleView != null)
                {
                titleView.setText(String.format(titleFormat, rawPageIdx));
                }

            pagerAdapter = new ArticlePagerAdapter(this, getSupportFragmentManager());
            viewPager = (ViewPager) findViewById(R.id.article_pager);
            // The pager does not save its own position; the position is restored through "artIdx"
            // and onResume instead.
            viewPager.setSaveEnabled(false);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(this);
            }
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {}

    @Override
    public final void onPageSelected(int position)
    {
        onPagerPageSelected(position);
        viewPager.setCurrentItem(position);
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels)
    {}

    @Override
    protected void onResume()
    {
        super.onResume();
        if (initialIdx > 0)
            {
            // Index 0 is already the pager's starting page, so only positive indices need a jump.
            // The index is reset so that later resumes do not jump back to it.
            viewPager.setCurrentItem(initialIdx, false);
            initialIdx = 0;
            }
    }

    protected final com.obnomex.p4p.media.PageRepository getMediaStore()
    {
        return mediaStore;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("mSize", fontSizeIndex);
        // Stores the keys that onCreate reads back: "mSize" for the font and "artIdx" for the
        // pager position.
        outState.putInt("artIdx", viewPager.getCurrentItem());
    }

    public void layoutOnIncFontSize(View pView)
    {
        try
            {
            boolean applied = false;
            // Increases the index by one step, up to the last label index. At the maximum, nothing
            // changes and nothing is reloaded.
            if (fontSizeIndex < fontScaleLabels.length - 1)
                {
                fontSizeIndex++;
                applied = true;
                }

            if (applied)
                {
                // Only the current fragment is reloaded, at the pager's current position. Other
                // fragments pick up the new size through refreshIfFontChanged when their views are
                // created again.
                currentFragment.loadArticle(viewPager.getCurrentItem());
                }
            }
        catch (Throwable t)
            {
            // silently ignore
            }
    }

    public void layoutOnDecFontSize(View pView)
    {
        try
            {
            boolean applied = false;
            // Decreases the index by one step, stopping at 0.
            if (fontSizeIndex > 0)
                {
                fontSizeIndex--;
                applied = true;
                }

            if (applied)
                {
                currentFragment.loadArticle(viewPager.getCurrentItem());
                }
            }
        catch (Throwable t)
            {
            // silently ignore
            }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.article_close_enter,
                R.anim.article_close_exit);
        // Set after finish() so that onDestroy, which runs later, ends the whole process only when
        // the launching intent asked for it.
        exitPending = killProcessOnExit;
    }

    public void layoutOnBackBtn(View pView)
    {
        onBackPressed();
    }

    public void onPagerPageSelected(int pageIndex)
    {
        indicator.select(pageIndex, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (exitPending)
            {
            // Runs after super.onDestroy(), so the activity's own teardown finishes before the
            // process exits.
            System.exit(0);
            }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        int idx = fontSizeIndex;
        try
            {
            SharedPreferences prefs = getSharedPreferences("pdfAV", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Persisted on every stop, so the next fresh launch starts at the last size used.
            // commit writes synchronously.
            edit.putInt("pdfAvFontSize", idx);
            edit.commit();
            }
        catch (Throwable t)
            {}
    }

    public PdfArticleViewActivity.ArticleFragment createFragment()
    {
        // Overridable factory that returns the base fragment type.
        return new PdfArticleViewActivity.ArticleFragment();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment
    {
        protected WebView webView;
        /**
         * Starts at -1 so that the first refreshIfFontChanged call finds a mismatch and loads the
         * article.
         */
        protected int lastFontSize = -1;
        protected int articleIdx = 0;

        @Override
        public final void onDestroyView()
        {
            super.onDestroyView();
            // The WebView is stopped and destroyed with its view. Setting it to null turns later
            // loadArticle calls into no-ops.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            if (savedInstanceState != null)
                {
                // The index comes from saved state when there is one, and otherwise from the
                // "fragmentIdxARG" argument supplied at creation.
                articleIdx = savedInstanceState.getInt("fragmentIdxARG");
                }
            else
                {
                articleIdx = getArguments().getInt("fragmentIdxARG");
                }

            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            // setAllowUniversalAccessFromFileURLs exists only from API 16, so the call is guarded
            // by the SDK check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                }

            // The view is returned only after a load is started, so the article begins loading as
            // the page is created.
            refreshIfFontChanged();
            return webView;
        }

        protected final void loadArticle(int pPos)
        {
            try
                {
                PdfArticleViewActivity act = (PdfArticleViewActivity) getActivity();
                if (webView != null && act != null)
                    {
                    com.obnomex.p4p.media.PageSource item = act.articles.get(pPos);
                    // Records the size being loaded, which refreshIfFontChanged later compares
                    // against the activity's current index.
                    lastFontSize = act.fontSizeIndex;
                    if (item instanceof com.obnomex.p4p.media.TextArticle)
                        {
                        String url = act.getArticleText(pPos);
                        // For text articles, the string chosen by getArticleText for the current
                        // size is loaded as a URL.
                        webView.loadUrl(url);
                        }
                    else if (item instanceof com.obnomex.p4p.media.RenderedArticle)
                        {
                        // Rendered articles are drawn by the shared renderer at the recorded font
                        // size. Other item types leave the WebView unchanged.
                        act.getArticleRenderer().render((com.obnomex.p4p.media.RenderedArticle) item, webView, lastFontSize);
                        }
                    }
                }
            catch (Throwable t)
                {
                t.printStackTrace();
                }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null)
                {
                articleIdx = savedInstanceState.getInt("fragmentIdxARG");
                }
        }

        protected final void refreshIfFontChanged()
        {
            PdfArticleViewActivity act = (PdfArticleViewActivity) getActivity();
            if (act != null)
                {
                // Reloads only when the activity's font index differs from the one last loaded, so
                // views created again after an unchanged size skip the reload.
                if (lastFontSize != act.fontSizeIndex)
                    {
                    loadArticle(articleIdx);
                    }
                }
        }

        @Override
        public final void onSaveInstanceState(Bundle state)
        {
            super.onSaveInstanceState(state);
            // Keeps the article index so that onCreate and onCreateView can restore it after
            // recreation.
            state.putInt("fragmentIdxARG", articleIdx);
        }
    }

    @Override
    public final View createIndicatorView()
    {
        // Supplies one indicator item view for the PageIndicatorAdapter contract. It is inflated
        // without a parent view.
        View theView = LayoutInflater.from(this).inflate(R.layout.pdf_article_indicator, null);
        return theView;
    }
}
