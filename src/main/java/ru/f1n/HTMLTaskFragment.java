/*
 * Shows one feed item's web page inside a WebView. onActivityCreated takes the item URL from the
 * fragment arguments, then either re-shows HTML kept in saved state or starts the nested Task
 * loader. Task fetches the page with Jsoup on a background thread, keeps only the article block
 * for three host families, and wraps it in a new minimal HTML document. onLoadFinished passes that
 * string to showHtml, which renders it against a base URL or, when the loader sent back its error
 * page, loads the live URL instead. Link taps in rendered pages go through myWebViewClient, and
 * zoom follows the shared preferences.
 */
package ru.f1n;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HTMLTaskFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<String>, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled only from saved state in onActivityCreated; the HTML kept for the next save is
     * mwebtext.
     */
    private String webtext;
    private WebView mWebView;
    private String url;
    private String TAG = "HTMLTaskFragment";
    private ProgressBar pb;
    private TextView tv;
    private SharedPreferences prefs;
    /**
     * Last HTML handed to showHtml, written to saved state so a recreated fragment can skip the
     * network fetch.
     */
    private String mwebtext;
    private String title;
    /**
     * Read once in onCreate from the "img" preference, default true, and applied in showHtml; the
     * preference listener does not refresh it.
     */
    private boolean imgage_pref;
    /**
     * Inflated on first request by the WebChromeClient and reused after that.
     */
    private View mVideoProgressView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the zoom reads in onPageStarted and onSharedPreferenceChanged.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imgage_pref = prefs.getBoolean("img", true);

        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layoutView = inflater.inflate(R.layout.htmlitem, container, false);
        // When detached the views stay null, and loader_work and showHtml dereference them without
        // a check.
        if (!isDetached()) {
            mWebView = (WebView) layoutView.findViewById(R.id.webview);
            tv = (TextView) layoutView.findViewById(R.id.wv_tv);

            pb = (ProgressBar) layoutView.findViewById(R.id.wv_pb);
        }

        return layoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The default applies only when the bundle has no "url"; with no argument bundle at
            // all, url stays null.
            url = bundle.getString("url", "http://www.f1news.ru/");
        }
        // Logging under the page URL keeps messages from several pager pages apart.
        TAG = url;

        Log.d(TAG, "onActivityCreated - " + this);

        if (savedInstanceState != null) {
            Log.d(TAG, "from saved instance");
            webtext = savedInstanceState.getString("webtext", "");
            // Saved state takes precedence over the argument URL; a state saved with no URL reads
            // back as the empty default.
            url = savedInstanceState.getString("url", "");
            Log.d(TAG, "webtext size - " + webtext.length());

            // A fragment saved before any page was shown stored a null mwebtext, which
            // Bundle.getString returns as the "" default, so this branch fetches again.
            if (!webtext.isEmpty()) {
                Log.d(TAG, "show from saved instance");
                showHtml(webtext);
            } else {
                loader_work();
            }
        } else {
            loader_work();
        }
    }

    /**
     * Hides the WebView and shows the progress bar and a quote until onLoadFinished calls
     * showHtml. The URL goes to the loader in a bundle, and initLoader with id 0 reuses an
     * existing loader of this fragment, so a recreated fragment gets the cached result instead of
     * a new fetch.
     */
    public void loader_work() {
        Log.d(TAG, "loader_work");
        mWebView.setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);
        tv.setVisibility(View.VISIBLE);

        String[] menuArray = getActivity().getResources().getStringArray(
                R.array.string_array_quote);

        int max = menuArray.length;
        Random r = new Random();
        // nextInt(max) yields 0 to max-1, so with 5 quotes the index is 0 to 4; an empty array
        // would make nextInt throw.
        int i = r.nextInt(max);
        String quote = menuArray[i];
        tv.setText(Html.fromHtml(quote));


        Log.d(TAG, toString());
        Bundle bndl = new Bundle();
        bndl.putString("url", url);
        final LoaderManager lm = this.getLoaderManager();
        lm.initLoader(0, bndl, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores what was last shown, so onActivityCreated can call showHtml directly on
        // recreation.
        outState.putString("webtext", mwebtext);
        outState.putString("url", url);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onPause() {
        // Unregistered here and registered again in onResume, so only a resumed fragment reacts to
        // zoom changes.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        Log.d(TAG, "OnPause");
    }

    @Override
    public void onResume() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
        super.onResume();

    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // The loader reads its URL from the bundle built in loader_work and holds only the
        // application-level context of the activity.
        final Loader<String> loader = new Task(getActivity(), args);

        Log.d(TAG, "onCreateLoader " + loader.getId());

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        Log.d(TAG, toString());
        Log.d(TAG, "onLoaderReset " + loader.getId());
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String result) {
        Log.d(TAG, toString());
        Log.d(TAG, "onLoadFinished " + loader.getId());
        Log.d(TAG, "result - " + result.length());
        // An empty result leaves the progress bar and quote on screen.
        if (!result.isEmpty()) {
            showHtml(result);
        }

    }

    /**
     * The title between the first title tags decides the path: the error title loads the live URL,
     * and any other title renders the given HTML. Any exception, such as a missing title tag, is
     * caught and printed, so the progress view stays visible.
     */
    public void showHtml(String webtext) {
        Log.d(TAG, "start show html");
        if (webtext != null) {
            try {


                mwebtext = webtext;
                // Adding 7 skips the "<title>" tag itself, so "<title>Ab</title>" gives "Ab". If
                // either tag is missing, indexOf returns -1 and substring throws into the catch
                // below.
                title = webtext.substring((webtext.indexOf("<title>") + 7),
                        webtext.indexOf("</title>"));

                // Gives the WebView a progress view to show while video loads, inflated lazily
                // once per fragment.
                mWebView.setWebChromeClient(new WebChromeClient() {
                    public View getVideoLoadingProgressView() {
                        if (mVideoProgressView == null) {
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
                        }
                        return mVideoProgressView;
                    }
                });
                // Image loading follows the preference read in onCreate.
                mWebView.getSettings().setLoadsImagesAutomatically(imgage_pref);
                mWebView.getSettings()
                        .setPluginState(WebSettings.PluginState.ON);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setAppCacheEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);


                // the loader returns a page titled "Ошибка" when parsing failed; show the original page instead
                if (title.equals("Ошибка")) {

                    // Returning false lets the WebView follow links itself, so the live page and
                    // its navigation stay in place and never pass through myWebViewClient.
                    WebViewClient client = new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view,
                                                                String url) {
                            return false;
                        }

                        public void onPageFinished(WebView view, String url) {
                        }

                        public void onReceivedSslError(WebView view,
                                                       SslErrorHandler handler, SslError error) {
                            super.onReceivedSslError(view, handler, error);
                        }
                    };

                    mWebView.setWebViewClient(client);
                    // Fetches the original page over the network, since the loader's text holds
                    // only the error message.
                    mWebView.loadUrl(url);
                    mWebView.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);

                    Log.e(TAG, "HTML cant pars");

                } else {
                    mWebView.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);

                    Log.d(TAG, "show html");

                    // The base URL matching the host substring lets relative links, images and
                    // styles in the extracted block resolve against that site. A URL matching none
                    // of the three loads nothing, even though the WebView is already visible.
                    mWebView.setWebViewClient(new myWebViewClient());
                    if (url.indexOf("f1news") > 0) {
                        mWebView.loadDataWithBaseURL("http://www.f1news.ru/",
                                webtext, "text/html", "utf-8", null);
                    } else if (url.indexOf("f1life") > 0) {
                        mWebView.loadDataWithBaseURL("http://www.f1life.ru/",
                                webtext, "text/html", "utf-8", null);
                    } else if (url.indexOf("wildsoft") > 0) {
                        mWebView.loadDataWithBaseURL(
                                "http://www.wildsoft.ru/", webtext,
                                "text/html", "utf-8", null);
                    }

                }


            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }


    /**
     * Handles taps on links in the rebuilt pages. An invalid URL gets a toast, and one fixed
     * live-commentary URL gets a toast pointing to the menu. Links to the three known hosts open a
     * new HTMLActivity with the URL as extra, and any other URL goes to an external app. Returning
     * true stops the WebView from navigating; only when no app can handle the URL does it return
     * false, letting the WebView load the page itself.
     */
    private class myWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // matches() requires the whole string to be a web URL, not just to contain one.
            if (Patterns.WEB_URL.matcher(url).matches()) {
                if (url.equals("http://www.f1news.ru/lc/index.php")) {
                    Toast toast = Toast
                            .makeText(
                                    getActivity(),
                                    "Для просмотра трансляции выберите соответствующий пункт меню!",
                                    Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (url.indexOf("f1news") != -1
                        || url.indexOf("f1life") != -1
                        || url.indexOf("wildsoft") != -1) {
                    Intent newintent = new Intent(getActivity(),
                            HTMLActivity.class);
                    newintent.putExtra(HTMLActivity.url_string, url);
                    startActivity(newintent);
                } else {
                    try {
                        final Intent browseIntent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browseIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(),
                                "Приложение для просмотра не найдено!",
                                Toast.LENGTH_SHORT).show();
                        Log.w("HTML", "No application can handle " + url);
                        return false;
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Не верная ссылка!",
                        Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {

            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  android.graphics.Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // setInitialScale takes a percentage, so the default of 200 shows the page at twice
            // its size. It is set again at each page start so the current preference always
            // applies.
            int zoom = prefs.getInt("zoom", 200);
            mWebView.setInitialScale(zoom);
        }

    }

    /**
     * Static, so it holds no reference to the fragment and can outlive a recreated one. The last
     * result is cached in mData; onStartLoading delivers the cache and fetches only when there is
     * none or the content changed, and onStopLoading cancels a running fetch.
     */
    private static final class Task extends AsyncTaskLoader<String> {

        private final String TAG = "HTMLTaskFragment_TASK";

        private String url;
        private String webtext;
        /**
         * Fallback page returned on every failure; its title is what showHtml checks to switch to
         * the live URL. deliverResult overwrites it with each delivered result.
         */
        private String str = "<title>Ошибка</title>Не удалось загрузить страницу!";
        private String mData;

        /**
         * The ampersand is replaced first so the entities made by the later replacements are not
         * escaped twice: "A&B<C" becomes "A&amp;B&lt;C". null gives "".
         */
        private static String escapeHtml(String s) {
            if (s == null) {
                return "";
            }
            return s.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;")
                    .replace("'", "&#39;");
        }

        /**
         * Backslashes are doubled first so the backslashes added before quotes are not doubled
         * again: it's becomes it\'s. The output fits inside a single-quoted JavaScript string.
         */
        private static String escapeJs(String s) {
            if (s == null) {
                return "";
            }
            return s.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n");
        }

        public Task(Context context, Bundle args) {
            super(context);
            if (args != null) {
                this.url = args.getString("url");
            }
        }

        @Override
        public String loadInBackground() {

            Log.d(TAG, "doInBackground " + this.getId());

            try {
                Document doc;
                // The timeout is in milliseconds, so 10 seconds; a failed or timed-out fetch ends
                // in the IOException handler with the fallback page.
                doc = Jsoup.connect(url).timeout(10 * 1000).get();

                if (url.indexOf("f1news") > 0) {

                    Log.d("webtext", "it is f1news");

                    // Captured before the removals below, so the check for "post" sees the full
                    // page.
                    String allpage = doc.html();
                    String title = doc.title();

                    // Strips scripts, lists, ad and share blocks, and one labelled paragraph from
                    // the whole document before the article block is taken.
                    doc.select(
                            "script, jscript, ul, div#yandex_ad_1, div.innerBlock, div.fb-recommendations-bar, p:contains(T\u0445\u0443\u0448:)").remove();


                    if (allpage.indexOf("post") == -1) {
                        return str;
                    }

                    // The first div.post is taken as the article, and its footer is dropped from
                    // it.
                    Element infoBlock = doc.select("div.post").first();

                    infoBlock.select("div.post_foot").remove();

                    if (infoBlock == null) {
                        return str;
                    }
                    String infoBlockStr = infoBlock.html();

                    // Caps images and blocks at the screen width so the article needs no
                    // horizontal scrolling.
                    String imgstyle = "<style type='text/css'> img {max-width: 100%;height:initial;} div,p,span,a {max-width: 100%;} h1 {margin:0px 0;} </style>";
                    String cssstring = "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"http://www.f1news.ru/css/f1style.css\" />";
                    // The title is escaped because showHtml reads up to the first closing title
                    // tag: a title "a</title>" becomes "a&lt;/title&gt;" and cannot end the span
                    // early.
                    webtext = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                            + imgstyle
                            + "<title>"
                            + escapeHtml(title)
                            + "</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
                            + cssstring
                            + "</head><body  style=\"margin-top: 0px;\">"
                            + infoBlockStr + "</body></html>";

                } else if (url.indexOf("f1life") > 0) {

                    Log.d("webtext", "it is f1life");

                    String allpage = doc.html();
                    String title = doc.title();


                    if (allpage.indexOf("column2") == -1) {
                        return str;
                    }

                    // The first div.column2 is taken as the article, without its info and
                    // navigation paragraphs.
                    Element infoBlock = doc.select("div.column2").first();

                    infoBlock.select("p.newsInfo, p.smallNavStr").remove();

                    if (infoBlock == null) {
                        return str;
                    }
                    String infoBlockStr = infoBlock.html();

                    // The article is cut before the tags paragraph, or, if that is absent, before
                    // the share toolbox div. The appended closing div ends the block opened
                    // inside. If neither marker is found, substring(0, -1) throws and the fallback
                    // page is returned.
                    String asc = "<p style=\"text-align:left;\"><b>Теги:</b>";


                    if (infoBlockStr.indexOf(asc) > 0) {
                        infoBlockStr = infoBlockStr.substring(0,
                                infoBlockStr.indexOf(asc)) + "</div>";
                    } else {
                        infoBlockStr = infoBlockStr
                                .substring(
                                        0,
                                        infoBlockStr
                                                .indexOf("<div id=\"addthis\" class=\"addthis_toolbox addthis_default_style\">"))
                                + "</div>";

                    }

                    String imgstyle = "<style type='text/css'> img {max-width: 100%;height:initial;} div,p,span,a {max-width: 100%;} h1 {margin:0px 0;} </style>";
                    String cssstring = "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"http://f1life.ru/inc/css/press_center_style.css\" />";
                    webtext = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                            + imgstyle
                            + "<title>"
                            + escapeHtml(title)
                            + "</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
                            + cssstring
                            + "</head><body  style=\"margin-top: 0px;\">"
                            + infoBlockStr + "</body></html>";

                } else if (url.indexOf("wildsoft") > 0) {

                    Log.d("webtext", "it is wildsoft");

                    // The block is chosen by the page script named in the URL. Later checks
                    // override earlier ones, and when none match, infoBlock stays null and the
                    // fallback page is returned.
                    Element infoBlock = null;

                    String title = doc.title();

                    if (url.indexOf("gp.php") > 0) {
                        infoBlock = doc.select("#gp_column_2").first();
                    }
                    if (url.indexOf("cir.php") > 0) {
                        infoBlock = doc.select("#cir_column_2").first();
                    }
                    if (url.indexOf("gpr.php") > 0) {
                        infoBlock = doc.select("#gpr_column_2").first();
                    }
                    if (url.indexOf("drv.php") > 0) {
                        infoBlock = doc.select("#drv_column_2").first();
                    }
                    if (url.indexOf("cha.php") > 0) {
                        infoBlock = doc.select("#cha_column_2").first();
                    }
                    if (url.indexOf("eng.php") > 0) {
                        infoBlock = doc.select("#eng_column_2").first();
                    }
                    if (url.indexOf("tyr.php") > 0) {
                        infoBlock = doc.select("#tyr_column_2").first();
                    }
                    if (url.indexOf("cnt.php") > 0) {
                        infoBlock = doc.select("#cnt_column_2").first();
                    }
                    if (url.indexOf("stat.php") > 0) {
                        infoBlock = doc.select("#stat_column_2").first();
                    }
                    if (url.indexOf("rank.php") > 0) {
                        infoBlock = doc.select("#rank_column_2").first();
                    }
                    if (url.indexOf("drvcarr.php") > 0) {
                        infoBlock = doc.select("#container[align=left]")
                                .first();
                    }
                    if (url.indexOf("chacarr.php") > 0) {
                        infoBlock = doc.select("#container[align=left]")
                                .first();
                    }
                    if (url.indexOf("engcarr.php") > 0) {
                        infoBlock = doc.select("#container[align=left]")
                                .first();
                    }
                    if (url.indexOf("tyrcarr.php") > 0) {
                        infoBlock = doc.select("#container[align=left]")
                                .first();
                    }
                    if (url.indexOf("cntcarr.php") > 0) {
                        infoBlock = doc.select("#container[align=left]")
                                .first();
                    }


                    if (infoBlock == null) {
                        return str;
                    }
                    String infoBlockStr = infoBlock.html();


                    // Head content for the rebuilt page: image-viewer styles and scripts, plus
                    // DrawTable, which posts its arguments to gptable_be.php and writes the
                    // response into the element gp_table. The gp.php body below calls it on load,
                    // since that table is filled by script.
                    String gp_script = "<script type=\"text/javascript\" src=\"http://wildsoft.ru/highslide/highslide.js\"></script>\n"
                            + "<style type=\"text/css\" />\n"
                            + "{\n"
                            + "    font-family: Verdana, Helvetica;\n"
                            + "    font-size: 10pt;\n"
                            + "}\n"
                            + ".highslide {\n"
                            + "  cursor: pointer;\n"
                            + "    outline: none;\n"
                            + "}\n"
                            + ".highslide-active-anchor img {\n"
                            + "  visibility: hidden;\n"
                            + "}\n"
                            + ".highslide img {\n"
                            + "}\n"
                            + ".highslide:hover img {\n"
                            + "}\n"
                            + ".highslide-wrapper {\n"
                            + "  background: white;\n"
                            + "}\n"
                            + ".highslide-image {\n"
                            + "}\n"
                            + ".highslide-image-blur {\n"
                            + "}\n"
                            + ".highslide-caption {\n"
                            + "    display: none;\n"
                            + "    border: 5px solid white;\n"
                            + "    border-top: none;\n"
                            + "    padding: 5px;\n"
                            + "    background-color: white;\n"
                            + "}\n"
                            + ".highslide-loading {\n"
                            + "    display: block;\n"
                            + "  color: black;\n"
                            + "  font-size: 8pt;\n"
                            + "  font-family: sans-serif;\n"
                            + "  font-weight: bold;\n"
                            + "    text-decoration: none;\n"
                            + "  padding: 2px;\n"
                            + "  border: 1px solid black;\n"
                            + "    background-color: white;\n"
                            + "    \n"
                            + "    padding-left: 22px;\n"
                            + "    background-image: url(highslide/graphics/loader.white.gif);\n"
                            + "    background-repeat: no-repeat;\n"
                            + "    background-position: 3px 1px;\n"
                            + "}\n"
                            + "a.highslide-credits,\n"
                            + "a.highslide-credits i {\n"
                            + "    padding: 2px;\n"
                            + "    color: #F0F8FF;\n"
                            + "    text-decoration: none;\n"
                            + "  font-size: 10px;\n"
                            + "}\n"
                            + "a.highslide-credits:hover,\n"
                            + "a.highslide-credits:hover i {\n"
                            + "    color: white;\n"
                            + "    background-color: gray;\n"
                            + "}\n"
                            + "\n"
                            + "a.highslide-full-expand {\n"
                            + "  background: url(highslide/graphics/fullexpand.gif) no-repeat;\n"
                            + "  display: block;\n"
                            + "  margin: 0 10px 10px 0;\n"
                            + "  width: 34px;\n"
                            + "  height: 34px;\n"
                            + "}\n"
                            + "\n"
                            + "/* These must always be last */\n"
                            + ".highslide-display-block {\n"
                            + "    display: block;\n"
                            + "}\n"
                            + ".highslide-display-none {\n"
                            + "    display: none;\n"
                            + "}\n"
                            + "</style>\n"
                            + "<script src=\"http://wildsoft.ru/lib/JsHttpRequest/JsHttpRequest.js\"></script>\n"
                            + "<script type=\"text/javascript\" language=\"JavaScript\">\n"
                            + "function DrawTable(y,gp,t,drv,cha,eng)\n"
                            + "{\n"
                            + "  var req = new JsHttpRequest();\n"
                            + "  req.onreadystatechange = function()\n"
                            + "  {\n"
                            + "    if (req.readyState == 4)\n"
                            + "    {\n"
                            + "      document.getElementById('gp_table').innerHTML = req.responseJS.html_code;\n"
                            + "      document.getElementById('list_debug').innerHTML = req.responseText;\n"
                            + "    }\n"
                            + "  }\n"
                            + "  req.open(null, 'gptable_be.php', true);\n"
                            + "  req.send( { y_be: y,  gp_be: gp, t_be: t, drv_be: drv, cha_be: cha, eng_be: eng } );\n"
                            + "}\n" + "</script>\n";


                    String imgstyle = "<style type='text/css'> img {max-width: 100%;height:initial;} div,p,span,a {max-width: 100%;} h1 {margin:0px 0;} </style>";
                    String cssstring = "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"http://wildsoft.ru/style.css\" />";
                    String bottom_img = "<br /><img src=\"http://wildsoft.ru/img/wild.png\">";

                    // The four characters after "y=" form the year argument, and gp runs from
                    // after "gp=" to the next "&" or the end. For "gp.php?y=1234&gp=7&x=1" this
                    // gives "1234" and "7"; without "&x=1", gp is still "7".
                    if (url.indexOf("gp.php") > 0) {
                        String year = url.substring(url.indexOf("y=") + 2,
                                url.indexOf("y=") + 6);

                        String gp;

                        if (url.indexOf("&", url.indexOf("gp=") + 3) > 0) {
                            gp = url.substring(url.indexOf("gp=") + 3,
                                    url.indexOf("&", url.indexOf("gp=") + 3));
                        } else {
                            gp = url.substring(url.indexOf("gp=") + 3);
                        }

                        // Values go into a single-quoted JavaScript call inside an HTML attribute,
                        // so they are JavaScript-escaped first and HTML-escaped last; the browser
                        // undoes the HTML escaping before the script runs.
                        webtext = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                                + imgstyle
                                + "<title>"
                                + escapeHtml(title)
                                + "</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
                                + cssstring
                                + gp_script
                                + "</head><body  style=\"margin-top: 0px;\" bgcolor=\"#F0F8FF\" text=\"#333399\" onLoad=\"DrawTable('"
                                + escapeHtml(escapeJs(year))
                                + "','"
                                + escapeHtml(escapeJs(gp))
                                + "','c','','','');return false;\">"
                                + infoBlockStr + bottom_img
                                + "</body></html>";

                    } else {
                        webtext = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                                + imgstyle
                                + "<title>"
                                + escapeHtml(title)
                                + "</title>"
                                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
                                + cssstring
                                + "</head><body  style=\"margin-top: 0px;\" bgcolor=\"#F0F8FF\" text=\"#333399\">"
                                + infoBlockStr + bottom_img
                                + "</body></html>";
                    }

                }
                Log.d(TAG, "webtext done " + this.getId());

            } catch (IOException e) {
                Log.e(TAG, "HTML parsing error" + e.toString());
                return str;

            } catch (Exception e) {

                Log.e(TAG, "HTML parsing error" + e.toString());
                return str;

            }
            // webtext is still null when the URL matches none of the three host checks, and the
            // fallback page is returned then.
            return webtext != null ? webtext : str;
        }

        @Override
        public void deliverResult(String data) {
            Log.d(TAG, "deliverResult");
            // Caching the result lets onStartLoading deliver it again after a restart without a
            // new fetch.
            mData = data;
            str = mData;

            // A stopped loader keeps the result cached and does not pass it on.
            if (isStarted()) {
                super.deliverResult(data);
            }


        }

        @Override
        protected void onStartLoading() {
            Log.d(TAG, "onStartLoading");
            // Sends the cached page at once when the loader starts again, as on fragment
            // recreation.
            if (mData != null) {
                deliverResult(str);

            }
            // takeContentChanged also clears the changed flag; fetching happens on the first start
            // or after a change.
            if (takeContentChanged() || mData == null) {
                forceLoad();
            }

        }

        @Override
        protected void onStopLoading() {
            Log.d(TAG, "onStopLoading");
            // Stops a fetch in progress when the loader is stopped; the next start fetches again
            // if nothing is cached yet.
            cancelLoad();
        }

    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "SharedPreferencesChanged - " + key);
        // Only the zoom key is acted on; other preference changes, including "img", are only
        // logged.
        if (key.equals("zoom")) {
            int zoom = prefs.getInt(key, 200);

            mWebView.setInitialScale(zoom);
        }

    }
}
