/*
 * Shows one Product passed in the intent as a Parcelable: its title, dates and description, plus
 * rows for favorites, email, open-in and view. onCreate sets the page name and title before
 * calling the base onCreate, so the base class's metrics and title fallback see them. It then
 * fills the views and configures the header image and buttons from the media's MIME type. Every
 * click goes through onClick to one handler. View opens WebViewActivity, wrapping document types
 * in a hosted viewer URL. Open-in downloads the media through ProductMediaDownloader and shows a
 * chooser; failures come back through onFailure.
 */
package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.FavoriteProducts;
import com.drarivio.android.ui.utils.ProductMediaDownloader;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.entities.Product;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Displays the details of an individual Product: title, dates, description and actions such as
 * view, send email, open in another application and favorites.
 * 
 * The user navigates here to see product detail or open a document in another application
 */
public class ProductDetails extends DrarivioBaseActivity implements View.OnClickListener, ProductMediaDownloader.OnFailureListener {

	/**
	 * Compared against the media's raw MIME type with an exact, case-sensitive match, unlike the
	 * lowercased prefix checks in the helpers below; a match hides the view row and makes
	 * onViewDocument return early.
	 */
	private final static Set<String> sUnviewableMimeTypes = new HashSet<String>(Arrays.asList("text/csv", "video/quicktime"));
	
    /**
     * Picked by getProductAction: video and audio types give PLAY, every other type gives VIEW;
     * the value only chooses the header and row icons.
     */
    private static final int PRODUCT_ACTION_VIEW = 0;
    private static final int PRODUCT_ACTION_PLAY = 1;

	public static final String EXTRA_PRODUCT = "com.drarivio.android.ui.activities.ProductDetails.EXTRA_PRODUCT";
	/**
	 * Built at construction, so it already exists when onDestroy calls cancel, even if onCreate
	 * finished early without a product.
	 */
	private final ProductMediaDownloader mProductMediaDownloader = new ProductMediaDownloader(this, this);
	
	private Product mProduct;
	private View mSetFavoriteView;
	private View mSendEmailView;
	private View mOpenInView;
    private View mViewDocumentView;
    private ProgressBar mOpenInProgressBar;
	private ImageView mFavoriteIcon;
	private TextView mFavoriteTitle;
	private FavoriteProducts mFavorites;
    private ImageView mHeaderPlayButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These must come before super.onCreate. The base onCreate replaces the page name only
		// when the intent has the metric extra, then sends ENTER_PAGE with it. It keeps the title
		// "Details" unless the intent supplies EXTRA_ACTIVITY_TITLE.
		setPageName("Product Details");
		setPageTitle("Details");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
		
		// Set up the favorites view
		mFavorites = FavoriteProducts.getInstance(this);

        // set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The base onResume later sets the action bar title again from its stored page title, so
        // an intent title extra wins over the "Details" set here.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Details");
        }

		// Parse product from load request and populate view
		// Finish if no product was passed
		mProduct = getIntent().getParcelableExtra(EXTRA_PRODUCT);
		// A missing product ends the activity before any field below is set; nothing else in this
		// class runs with mProduct null.
		if (mProduct == null) {
			finish();
			return;
		}

        // Requires any present media to carry a MIME type. This exact lowercase match is the same
        // test that onOpenIn uses after lowercasing to send HTML straight to the browser.
        if (mProduct.getMedia() != null && mProduct.getMedia().getMimeType().equals("text/html")) {
            setTextViewText(R.id.open_in_title, "Open in Browser");
        }
        else {
            setTextViewText(R.id.open_in_title, "Open In...");
        }

		// The product's text fields pass through setTextViewText, so null or empty values show the
		// placeholder; dateToString returns null for a missing date, which also yields the
		// placeholder.
		setTextViewText(R.id.title, mProduct.getTitle());
        setTextViewText(R.id.date_created, dateToString(mProduct.getIntroDate()));
        setTextViewText(R.id.date_modified, dateToString(mProduct.getRevDate()));
        setTextViewText(R.id.product_details, mProduct.getDescription());
		mSetFavoriteView = findViewById(R.id.row_favorite);
		mSetFavoriteView.setOnClickListener(this);
        mFavoriteIcon = (ImageView) findViewById(R.id.favorite_icon);
        mFavoriteTitle = (TextView) findViewById(R.id.favorite_title);
        updateFavorite();
        mSendEmailView = findViewById(R.id.row_send_email);
		mSendEmailView.setOnClickListener(this);
		// Without media this row is hidden again further down, whatever isEmailable returns.
		mSendEmailView.setVisibility(mProduct.isEmailable() ? View.VISIBLE : View.GONE);
		mOpenInView = findViewById(R.id.row_open_in);
		mOpenInView.setOnClickListener(this);
        mViewDocumentView = findViewById(R.id.row_view_document);
        mViewDocumentView.setOnClickListener(this);

        // handle the case where there is no media
        if (mProduct.getMedia() == null){
            // hide the header
            findViewById(R.id.product_header).setVisibility(View.GONE);

            // hide the View buttons
            mOpenInView.setVisibility(View.GONE);
            mViewDocumentView.setVisibility(View.GONE);
            mSendEmailView.setVisibility(View.GONE);

            // Without media, setup stops here, so mHeaderPlayButton and mOpenInProgressBar stay
            // null and only the favorite row remains visible.
            return;
        }

        mHeaderPlayButton = (ImageView) findViewById(R.id.header_play_button);
        mHeaderPlayButton.setOnClickListener(this);
        // The play button stays hidden until the header image finishes loading; onLoadingComplete
        // then shows it only if the view row is visible.
        mHeaderPlayButton.setVisibility(View.GONE);

        TextView viewDocumentTextView = (TextView) findViewById(R.id.view_document_title);
        viewDocumentTextView.setText(getTitleForAction());
        ImageView viewDocumentImageView = (ImageView) findViewById(R.id.view_document_icon);
        // For example, "video/mp4" gets the play images, while "application/pdf" gets the view
        // button and page icon.
        if (getProductAction() == PRODUCT_ACTION_PLAY) {
            mHeaderPlayButton.setImageResource(R.drawable.play_button);
            viewDocumentImageView.setImageResource(R.drawable.ic_play);
        }
        else {
            mHeaderPlayButton.setImageResource(R.drawable.view_button);
            viewDocumentImageView.setImageResource(R.drawable.ic_pageview);
        }

        // if product is not viewable, then do not show the view media option
        if (sUnviewableMimeTypes.contains(mProduct.getMedia().getMimeType())) {
            mViewDocumentView.setVisibility(View.GONE);
        } else {
            mViewDocumentView.setVisibility(View.VISIBLE);
        }

        mHeaderPlayButton.setVisibility(View.GONE);
        final View header = findViewById(R.id.product_header);
        final ImageView headerImageView = (ImageView) findViewById(R.id.header_image_view);
        final ProgressBar imageLoadingProgressBar= (ProgressBar) findViewById(R.id.header_image_progress_bar);
		Media media = mProduct.getMedia();
		// The image loader is used only for a non-empty image URL; otherwise the whole header is
		// hidden.
		if (media != null && media.getImageUrl() != null && media.getImageUrl().length() > 0) {
            ImageLoader.getInstance().displayImage( media.getImageUrl(), headerImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    imageLoadingProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    header.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    imageLoadingProgressBar.setVisibility(View.GONE);
                    // Only a bitmap wider than the view changes the layout height, keeping its
                    // aspect ratio: a 1200×801 bitmap in a 600-wide view gives scale 0.5 and
                    // height ceil(400.5) = 401. Narrower bitmaps leave the height as laid out.
                    if (bitmap.getWidth() > view.getWidth()) {
                        double targetWidth = view.getWidth();
                        double bitmapWidth = bitmap.getWidth();
                        double scale = targetWidth / bitmapWidth;
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        double bitmapHeight = bitmap.getHeight();
                        layoutParams.height = (int) Math.ceil(bitmapHeight * scale);
                        view.requestLayout();
                    }
                    // Copies the view row's visibility, so an unviewable type such as "text/csv"
                    // gets no play button either.
                    mHeaderPlayButton.setVisibility(mViewDocumentView.getVisibility());
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    header.setVisibility(View.GONE);
                    imageLoadingProgressBar.setVisibility(View.GONE);
                }
            });
        } else {
            header.setVisibility(View.GONE);
        }


        mOpenInProgressBar = (ProgressBar) findViewById(R.id.open_in_progress_bar);
    }
	
	/* Helper to set view text, showing a placeholder for missing data */
	private void setTextViewText(int viewId, String value) {
		// Null and empty strings are treated the same and replaced with the placeholder text.
		if (value == null || value.length() == 0) {
			value = "Not available.";
		}
		TextView textView = (TextView) findViewById(viewId);
		textView.setText(value);
	}
	
	private String dateToString(Date date) {
		if (date == null) return null;
		// Medium-length date and time in the device's default locale.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		return dateFormat.format(date);		
	}

	private void updateFavorite() {
		if (isFavorite()) {
			mFavoriteIcon.setImageResource(R.drawable.ic_favorite_selected);
			mFavoriteTitle.setText("Remove from Favorites");
		} else {
			mFavoriteIcon.setImageResource(R.drawable.ic_favorite_unselected);
			mFavoriteTitle.setText("Add to Favorites");
		}		
	}

	private String getTitleForAction() {
        // Lowercased first, so "Video/MP4" still gives "Play this Video". Video, audio and image
        // match by prefix, HTML exactly, and anything else, such as "application/pdf", gives "View
        // this Document".
        String mimeType = mProduct.getMedia().getMimeType().toLowerCase();
        if (mimeType.startsWith("video")) {
			return "Play this Video";
		} else if (mimeType.startsWith("audio")) {
			return "Play this Audio";
		} else if (mimeType.startsWith("image")) {
            return "View this Image";
		} else if (mimeType.equals("text/html")) {
            return "View this Site";
        } else {
            return "View this Document";
        }
	}

    /**
     * Uses the same lowercased prefix tests as getTitleForAction, so "Play" titles and PLAY icons
     * always go together.
     */
    private int getProductAction() {

        int productAction = PRODUCT_ACTION_VIEW;
        String mimeType = mProduct.getMedia().getMimeType().toLowerCase();
        if (mimeType.startsWith("video")) {
            productAction = PRODUCT_ACTION_PLAY;
        } else if (mimeType.startsWith("audio")) {
            productAction = PRODUCT_ACTION_PLAY;
        }
        return productAction;
    }

	private boolean isFavorite() {
		return mFavorites.contains(mProduct);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProductMediaDownloader.cancel();
    }
	
	@Override
	public void onClick(View v) {
		// Matches by object identity against the stored rows. The header button and the view row
		// share one handler; a null field never matches the non-null clicked view.
		if (v == mOpenInView) {
			onOpenIn();
		} else if (v == mViewDocumentView || v == mHeaderPlayButton) {
			onViewDocument();
		} else if (v == mSetFavoriteView) {
			onToggleFavorite();
		} else if (v == mSendEmailView) {
			onSendEmail();
		}
	}

	private void onOpenIn() {

		// optimization to avoid downloading media for opening in a browser
        String mimeType = mProduct.getMedia().getMimeType().toLowerCase();
        Media media = mProduct.getMedia();
        // HTML is handed to a browser by its URL with no download, so the downloader and progress
        // bar are not used for it.
        if (mimeType.equals("text/html")) {

            // start the browser activity to launch the content
            Uri url = Uri.parse(media.getUrl());
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, url);
            startActivity(launchBrowser);
            return;
        }

		// Query which installed applications can open the document type of this product
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType(mimeType);
		// The query uses the MIME type alone with MATCH_DEFAULT_ONLY, the activities that
		// startActivity could pick. If there are none, a Snackbar appears and nothing is
		// downloaded.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		final View contentView = findViewById(android.R.id.content);
		if (list.size() > 0) {
			// There are apps that can open this type of content: download the file so it can be opened
			mProductMediaDownloader.download(mProduct, mOpenInProgressBar, new ProductMediaDownloader.OnSuccessListener() {
				@Override
				public void onSuccess(Uri productUri) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					// setDataAndTypeAndNormalize exists only from API 16; it also normalizes the
					// URI scheme and MIME type before they are set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						intent.setDataAndTypeAndNormalize(productUri, mimeType);
					} else {
						intent.setDataAndType(productUri, mimeType);
					}
					// Lets the chosen app read the downloaded content URI, which it could not open
					// otherwise.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, "Open In...");
					// Checks the inner intent, which now carries the downloaded URI, because the
					// earlier check used only the type.
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(chooser);
					} else {
						Snackbar.make(contentView, "There are no installed applications that can open this document.",
								Snackbar.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			Snackbar.make(contentView, "There are no installed applications that can open this document.",
					Snackbar.LENGTH_SHORT).show();
		}
	}

    private void onViewDocument() {

		// read the media for the document
        Media media = mProduct.getMedia();

		// if the document is unviewable don't open it
		if (sUnviewableMimeTypes.contains(media.getMimeType())) {
			return;
		}

		// get the url
		String uri = media.getUrl();
		if (productShouldEmbed()) {

            try {

                uri = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(uri, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

		// Create and start the WebView activity
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.setData(Uri.parse(uri));
		// The base onCreate in WebViewActivity reads this extra as its title and, with no metric
		// name given, also as its page name.
		intent.putExtra(EXTRA_ACTIVITY_TITLE, mProduct.getTitle());
		startActivity(intent);
	}
	
	private void onToggleFavorite() {
		if (isFavorite()) {
			// After the add or remove, updateFavorite re-reads membership, so the icon and label
			// reflect the stored favorites rather than a local flag.
			mFavorites.remove(mProduct);
		} else {
			mFavorites.add(mProduct);
		}
		updateFavorite();
	}

	private void onSendEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_SUBJECT, mProduct.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, "Download " + mProduct.getTitle() + " at " + mProduct.getMedia().getUrl());
		startActivity(intent);
	}

	private boolean productShouldEmbed () {
        String mimeType = mProduct.getMedia().getMimeType().toLowerCase();
		// Exactly the reverse of the media and HTML categories that WebViewActivity is given
		// directly.
		return !(mimeType.startsWith("video") ||
                mimeType.startsWith("audio") ||
                mimeType.startsWith("image") ||
                mimeType.equals("text/html")
        );
	}

    @Override
    public void onFailure(Throwable t) {
        String TAG = "ProductDetails";
        // The exception is logged, and its localized message is shown in a Snackbar that stays
        // until it is dismissed.
        Log.e(TAG, "exception", t);
        String errorMessage = t.getLocalizedMessage();
        final View contentView = findViewById(android.R.id.content);
        int duration = Snackbar.LENGTH_INDEFINITE;
        Snackbar.make(contentView, errorMessage, duration).show();
    }
}
