package com.torlano.tatouvu.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torlano.tatouvu.R;
import com.torlano.tatouvu.model.Article;
import com.torlano.tatouvu.model.Model;

public final class DetailArticleActivity extends ParentActivity {
    /**
     * Key for the article ID in both the launching intent and the saved instance state. Links to
     * other articles reuse it when they start a new instance of this activity.
     */
    public static final String EXTRA_INT_ARTICLE = "detail_article";

    /**
     * Stays null until the article comes from the cache or the network. setupView and share both
     * do nothing while it is null.
     */
    private Article article = null;
    /**
     * Zero means no article was given. That leads straight to the error dialog.
     */
    private int articleID = 0;

    private WebView webv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_article);

        actionbar_SetTitle(R.string.detail_arti_title);
        actionbar_ShowBackButton();
        actionbar_ShowShareButton();

        webv = findViewById(R.id.webv);
        webv.getSettings().setJavaScriptEnabled(true);
        // Every navigation in the page goes through this client. Each branch returns true, so the
        // WebView itself never loads a tapped link.
        webv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if((url != null) && url.startsWith("tatouvu://")) {
                    // Analyser l'url
                    int pos = url.lastIndexOf("/");

                    int tmpID = 0;
                    if((pos != -1) && ((pos + 1) < url.length())) {
                        try {
                            tmpID = Integer.parseInt(url.substring(pos + 1));
                        }
                        catch(NumberFormatException nfe) {
                            // ID invalide : tmpID reste à 0
                        }
                    }

                    // A tatouvu link whose path matches none of the three prefixes is consumed
                    // silently.
                    if(url.startsWith("tatouvu://spectacle/")) {
                        if(tmpID > 0) {
                            // Ouvrir l'activity
                            Intent intent = new Intent(
                                DetailArticleActivity.this, DetailSpectacleActivity.class
                            );

                            // The spectacle and theatre screens get their ID under literal keys,
                            // not under a shared constant.
                            intent.putExtra("detail_spectacle", tmpID);

                            startActivity(intent);
                            overridePendingTransition(
                                R.anim.activity_enter_right, R.anim.activity_out_left
                            );
                        }
                        else {
                            dialogAlert(R.string.desole, R.string.spec_non_dispo);
                        }
                    }
                    else if(url.startsWith("tatouvu://theatre/")) {
                        if(tmpID > 0) {
                            // Ouvrir l'activity
                            Intent intent = new Intent(
                                DetailArticleActivity.this, DetailTheatreActivity.class
                            );

                            intent.putExtra("detail_theatre", tmpID);

                            startActivity(intent);
                            overridePendingTransition(
                                R.anim.activity_enter_right, R.anim.activity_out_left
                            );
                        }
                        else {
                            dialogAlert(R.string.desole, R.string.thea_non_dispo);
                        }
                    }
                    else if(url.startsWith("tatouvu://article/")) {
                        if(tmpID > 0) {
                            // Ouvrir l'activity
                            Intent intent = new Intent(
                                DetailArticleActivity.this, DetailArticleActivity.class
                            );
  
                            // Starts a new instance of this same activity, stacked on top of the
                            // current one.
                            intent.putExtra(EXTRA_INT_ARTICLE, tmpID);

                            startActivity(intent);
                            overridePendingTransition(
                                R.anim.activity_enter_right, R.anim.activity_out_left
                            );
                        }
                        else {
                            dialogAlert(R.string.desole, R.string.arti_non_dispo);
                        }
                    }

                    return true;
                }
                else if((url != null) && (url.startsWith("http://") || url.startsWith("https://"))) {
                    // Web links open outside the app. Any other scheme falls through to the final
                    // return and is dropped.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }

                return true;
            }
        });

        // Article courant
        if(savedInstanceState != null) {
            // A restored ID takes precedence over the intent, so after recreation the same article
            // is shown again. The default of 0 covers a state saved without the key.
            articleID = savedInstanceState.getInt(EXTRA_INT_ARTICLE, 0);
        }
        else {
            Bundle extras = getIntent().getExtras();

            if(extras != null) {
                // getInt returns 0 when the extra is absent, which ends in showError.
                articleID = extras.getInt(EXTRA_INT_ARTICLE);
            }
        }

        if(articleID != 0) {
            // Article dans le cache?
            article = model.getConfig().getArticle(articleID);

            if(article != null) {
                setupView();
            }
            else {
                // Charger les données online
                model.apiGetArticle(articleID, new Model.Article_Callback() {
                    @Override
                    public void onCompleted(Article article) {
                        if(!isFinishing() && !isDestroyedCompat()) {
                            // Enregistrer l'article
                            DetailArticleActivity.this.article = article;

                            // Afficher
                            setupView();
                        }
                    }

                    @Override
                    public void onError(boolean network, String txtError, boolean retry) {
                        if(!isFinishing() && !isDestroyedCompat()) {
                            // Afficher l'erreur
                            showError();
                        }
                    }
                });
            }
        }
        else {
            // Afficher l'erreur
            showError();
        }
    }

    /**
     * The dialog is not cancelable, so its only exit is the OK button, which closes the activity.
     * The liveness check avoids showing a dialog on an activity that is going away.
     */
    private void showError() {
        if(!isFinishing() && !isDestroyedCompat()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.desole);
            builder.setMessage(R.string.arti_non_dispo);
            builder.setCancelable(false);

            builder.setNegativeButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        finish();
                    }
                }
            );

            builder.create().show();
        }
    }

    /**
     * Works on a fresh copy of the template and replaces each placeholder with a value, in order.
     * It renders nothing if the article is missing or finish has already cleared the WebView, for
     * example when a late network reply arrives.
     */
    private void setupView() {
        if((article != null) && (webv != null)) {
            String content = model.getResourceFile(R.raw.article);

            // Exactly one of the small and large photo blocks is shown. Without an image, the
            // small block shows a fixed fallback picture and the aspect ratio is "auto".
            if(article.getImage().length() > 0) {
                content = content
                    .replace("<!--4DVAR wPhoto-->", TextUtils.htmlEncode(article.getImage()));

                // Afficher small ou large?
                if(
                    (article.getImage_width() >= 300) &&
                    (article.getImage_width() >= (article.getImage_height() * 0.9))
                ) {
                    // This is the large layout, used for wide enough photos of at least 300 px.
                    // For example, 400x420 qualifies because 400 >= 378. A 400x500 photo does not
                    // (400 < 450), and neither does 250x100, which is under 300.
                    content = content
                        .replace("<!--4DVAR wDisplaySmallPhoto-->", "none")
                        .replace("<!--4DVAR wDisplayLargePhoto-->", "block");
                }
                else {
                    content = content
                        .replace("<!--4DVAR wDisplaySmallPhoto-->", "block")
                        .replace("<!--4DVAR wDisplayLargePhoto-->", "none");
                }

                // Aspect-ratio
                if((article.getImage_width() > 0) && (article.getImage_height() > 0)) {
                    // Produces a CSS-style ratio such as "400/300". A zero or negative dimension
                    // falls back to "auto".
                    content = content
                        .replace(
                            "<!--AspectRatio-->",
                            article.getImage_width() + "/" + article.getImage_height()
                        );
                }
                else {
                    content = content
                        .replace("<!--AspectRatio-->", "auto");
                }
            }
            else {
                content = content
                    .replace(
                        "<!--4DVAR wPhoto-->", "http://www.images.example/images/icon/non-dispo.png"
                    )
                    .replace("<!--4DVAR wDisplaySmallPhoto-->", "block")
                    .replace("<!--4DVAR wDisplayLargePhoto-->", "none")
                    .replace("<!--AspectRatio-->", "auto");
            }

            // Text fields are HTML-encoded before insertion. For the body text, newlines are
            // turned into <br/> after encoding, so the inserted tags are not escaped themselves.
            content = content
                .replace("<!--4DVAR [ARTICLES]Legende-->", TextUtils.htmlEncode(article.getLegende()))
                .replace("<!--4DVAR [ARTICLES]Photographe-->", TextUtils.htmlEncode(article.getPhotographe()))
                .replace("<!--4DVAR [ARTICLES]Titre-->", TextUtils.htmlEncode(article.getTitre()))
                .replace("<!--4DVAR [ARTICLES]Sous_Titre-->", TextUtils.htmlEncode(article.getSoustitre()))
                .replace("<!--4DVAR wIntro-->", TextUtils.htmlEncode(article.getIntroduction()))
                .replace("<!--4DVAR wTexte-->", TextUtils.htmlEncode(article.getTexte()).replace("\n", "<br/>"))
                .replace("<!--4DVAR wDateParut-->", TextUtils.htmlEncode(article.getDate()))

                .replace(
                    "<!--4DVAR wFontSizeBody-->",
                    getString(R.string.Article_body)
                )
                .replace(
                    "<!--4DVAR wFontSizeTitre-->",
                    getString(R.string.Article_arti_titre)
                )
                .replace(
                    "<!--4DVAR wFontSizeSousTitre-->",
                    getString(R.string.Article_arti_soustitre)
                )
                .replace(
                    "<!--4DVAR wFontSizeLegende-->",
                    getString(R.string.Article_arti_legende)
                )
                .replace(
                    "<!--4DVAR wFontSizeSignature-->",
                    getString(R.string.Article_arti_signature)
                )
                .replace(
                    "<!--4DVAR wFontSizeDate-->",
                    getString(R.string.Article_arti_date)
                );

            // The signature block appears when there is a subtype or an author. An empty subtype
            // is labelled "Article".
            if((article.getSoustype().length() > 0) || (article.getAuteur().length() > 0)) {
                content = content
                    .replace("<!--4DVAR wDisplaySignature-->", "block")
                    .replace(
                        "<!--4DVAR [ARTICLES]Type-->",
                        ((article.getSoustype().length() > 0)) ? TextUtils.htmlEncode(article.getSoustype()) : "Article"
                    )
                    .replace("<!--4DVAR [ARTICLES]Journaliste-->", TextUtils.htmlEncode(article.getAuteur()));
            }
            else {
                content = content
                    .replace("<!--4DVAR wDisplaySignature-->", "none");
            }

            // A nonzero spectacle ID shows the spectacle block and inserts the raw number.
            if(article.getSpectacleId() != 0) {
                content = content
                    .replace("<!--4DVAR wDisplaySpec-->", "block")
                    .replace("<!--4DVAR wNoSpec-->", article.getSpectacleId() + "");
            }
            else {
                content = content
                    .replace("<!--4DVAR wDisplaySpec-->", "none");
            }

            if(article.getUrl().length() > 0) {
                content = content
                    .replace("<!--4DVAR wDisplayURL-->", "block")
                    .replace("<!--4DVAR wURL-->", TextUtils.htmlEncode(article.getUrl()))
                    .replace(
                        "<!--4DVAR wShortURL-->",
                        TextUtils.htmlEncode(article.getUrl().replace("http://", "").replace("https://", ""))
                    );
            }
            else {
                content = content
                    .replace("<!--4DVAR wDisplayURL-->", "none");
            }

            if(article.getPhoto_auteur().length() > 0) {
                content = content
                    .replace("<!--4DVAR wDisplayPhotoAuteur-->", "block")
                    .replace("<!--4DVAR wPhotoAuteur-->", TextUtils.htmlEncode(article.getPhoto_auteur()));
            }
            else {
                content = content
                    .replace("<!--4DVAR wDisplayPhotoAuteur-->", "none");
            }

            // With a null base URL the page has no origin of its own. Its links still go through
            // the client set up in onCreate.
            webv.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Sauver l'article courant
        outState.putInt(EXTRA_INT_ARTICLE, articleID);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {
        // Nettoyer la webview
        webv = null;

        // Terminer l'activity
        super.finish();
        // Uses the reverse of the transition used when opening detail screens.
        overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
    }

    @Override
    public void share(View view) {

        // Sharing is ignored until the article has loaded.
        if (article != null) {

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The subject and title are the article title followed by a localized suffix. The body
            // is the article link.
            share.putExtra(Intent.EXTRA_SUBJECT, article.getTitre() + getString(R.string.share_article));
            share.putExtra(Intent.EXTRA_TEXT, article.getLink());
            share.putExtra(Intent.EXTRA_TITLE, article.getTitre() + getString(R.string.share_article));
            // The link is also passed as "sms_body" for messaging apps that read that extra
            // instead of EXTRA_TEXT.
            share.putExtra("sms_body", article.getLink());

            startActivity(Intent.createChooser(share, getString(R.string.share)));
        }

    }
}
