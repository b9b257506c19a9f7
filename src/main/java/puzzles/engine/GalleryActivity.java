/*
 * Shows a paged grid of puzzle pictures and promo tiles read from the app's assets, eight per
 * page, and opens the puzzle-setup screen for a chosen picture. onCreate builds the path list, the
 * page dots and the ViewPager, and PicturesPagerAdapter picks a tile handler for each path by
 * substrings in its name. Cells 4 to 7 of each page stay locked until a rewarded ad for the unlock
 * placement completes; finishUnityAds then unlocks and opens the puzzle remembered at click time.
 * The photo tile asks for storage permission, opens the system picker and, once the picked image
 * is ready, starts puzzle number 0 with that file.
 */
package puzzles.engine;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.ProductDetails;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.syneno.games.puzzles.girls.MyApplication;
import com.syneno.games.puzzles.girls.R;
import com.unity3d.ads.UnityAds;
import com.zentenia.util.CopyAssetsAsyncTask;
import com.zentenia.util.SettingsHelper;
import com.zentenia.util.opencv.OpenCVLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import puzzles.engine.utils.ExceptionHandler;
import puzzles.engine.utils.ImageLoadTask;
import puzzles.engine.utils.MarketingHelper;
import puzzles.engine.utils.PermissionUtils;
import puzzles.engine.utils.RateUs;
import puzzles.engine.utils.Settings;
import puzzles.engine.utils.TypefaceManager;
import puzzles.engine.utils.Utils;

/**
 * Gets ad results through finishUnityAds and hears about the picked photo through
 * ImageLoadTask.OnCompleteListener.
 */
public class GalleryActivity extends UnityAdsActivity implements ImageLoadTask.OnCompleteListener {



	/**
	 * Set true in onResume and false in onPause, so other code can check whether this screen is in
	 * the foreground.
	 */
	public static boolean active;

	private static final int REQUEST_CODE_PUZZLE = 100;

	/**
	 * Request code for the photo picker, matched in onActivityResult.
	 */
	public final static int SELECT_PHOTO = 1000;
	public static final int REQUEST_BUTTON_PHOTO = 100;

	/**
	 * Static, so each onCreate replaces it; rate() and onCreateDialog read it.
	 */
	private static MarketingHelper marketingHelper;

	public List<String> pathes;
	/**
	 * Matches the eight HolderView cells built for each page in instantiateItem.
	 */
	private int picturesOnPageCount = 8;
	private View ivLeft;
	private View ivRight;
	private View ivLoading;
	private ImageLoader imageLoader;
	private DisplayImageOptions optionsPictures;
	private PicturesPagerAdapter picturesPagerAdapter;
	private ViewPager pagerPictures;
	private ViewGroup containerPoints;
	public ViewGroup promoTitle;
	public TextView tvPromoTitle1;
	public TextView tvPromoTitle2;
	private View btnRemoveAds;
	private View ivShadow;
	private View btnPrivacyPolicy;
	/**
	 * Page and cell of the last locked tile clicked; finishUnityAds reads them to open that puzzle
	 * once the ad finishes.
	 */
	private int picturePage = 0;
	private int picturePosition = 0;
	/**
	 * Path of the picked photo, set by onBitmapReady and cleared after startNextActivity passes it
	 * on.
	 */
	private String puzzleFilePath;

	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	/**
	 * Placement id of the unlock ad and also the prefix of every per-tile unlock key.
	 */
	public static final String UNLOCK_PUZZLES = "unlock_puzzles";
	
	/**
	 * Ceiling division of the path count by the page size, e.g. 21 paths give 21 / 8 = 2 plus one
	 * for the remainder 5, so 3 pages; an empty list gives 0.
	 */
	private int getPagesCount() {
		int pagesCount = pathes.size() / picturesOnPageCount;
		if (pathes.size() % picturesOnPageCount != 0) {
			pagesCount++;
		}
		return pagesCount;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		// Copies the assets again only when the stored version name differs from the installed
		// one.
		if (isNewVersion()) {
			new CopyAssetsAsyncTask(this).execute();
		}
		marketingHelper = new MarketingHelper(this);

		// The shared loader has to be initialised before getInstance is used for the display calls
		// below.
		initImageLoader(getApplicationContext());
		imageLoader = ImageLoader.getInstance();
		// The paths must exist before the page dots are counted and the adapter is created.
		formImageUrls();

		containerPoints = findViewById(R.id.containerPoints);
		promoTitle = findViewById(R.id.promoTitle);
		tvPromoTitle1 = findViewById(R.id.ivPromoTitle1);
		tvPromoTitle2 = findViewById(R.id.ivPromoTitle2);
		Typeface font = TypefaceManager.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
		tvPromoTitle1.setTypeface(font, Typeface.BOLD);
		tvPromoTitle2.setTypeface(font, Typeface.BOLD);

		// One dot per page; only the first starts lit, to match the pager's first page 0.
		for (int i = 0; i < getPagesCount(); i++) {
			View point = getLayoutInflater().inflate(R.layout.point, containerPoints, false);
			if (i == 0) {
				((ImageView)point).setImageResource(R.drawable.point_on);
			}
			containerPoints.addView(point);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes thumbnails at a quarter of their width and height, e.g. 2000x1600 becomes
		// 500x400, and RGB_565 stores two bytes per pixel, which keeps eight previews per page
		// small in memory.
		options.inSampleSize = 4;
		optionsPictures = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).decodingOptions(options)
		.cacheInMemory(true).showImageOnLoading(R.drawable.ic_load).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();



		picturesPagerAdapter = new PicturesPagerAdapter();

		pagerPictures = findViewById(R.id.proc_image_gallery);
		pagerPictures.setAdapter(picturesPagerAdapter);
		pagerPictures.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Turns every dot but the selected one off, then the selected one on; on the last
				// page the dots are hidden and the promo title is shown in their place.
				int pagesCount = getPagesCount();
				for (int i = 0; i < pagesCount; i++) {
					if (i == position) {
						continue;
					}
					((ImageView)containerPoints.getChildAt(i).findViewById(R.id.ivPoint)).setImageResource(R.drawable.point_off);
				}
				((ImageView)containerPoints.getChildAt(position).findViewById(R.id.ivPoint)).setImageResource(R.drawable.point_on);
				if (position == pagesCount - 1) {
					containerPoints.setVisibility(View.INVISIBLE);
					promoTitle.setVisibility(View.VISIBLE);
				} else {
					containerPoints.setVisibility(View.VISIBLE);
					promoTitle.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		ivLeft = findViewById(R.id.ivLeft);
		ivRight = findViewById(R.id.ivRight);
		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves one page back or forward; ViewPager clamps the index, so the first and
				// last pages need no checks.
				pagerPictures.setCurrentItem(pagerPictures.getCurrentItem() - 1, true);
			}
		});
		ivRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerPictures.setCurrentItem(pagerPictures.getCurrentItem() + 1, true);
			}
		});
		ivLoading = findViewById(R.id.ivLoading);
		ivShadow = findViewById(R.id.ivShadow);
		btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
		btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
				startActivity(browserIntent);
			}
		});
		btnRemoveAds = findViewById(R.id.btnRemoveAds);
		btnRemoveAds.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// If ads are already hidden the button only removes itself; otherwise a purchase
				// starts only once the application has loaded at least one in-app product.
				if(isAdsHidden(GalleryActivity.this)){
					btnRemoveAds.setVisibility(View.GONE);
				} else{
					List<ProductDetails> inAppDetails = ((MyApplication) getApplication()).productDetailsInAppList;
					if (inAppDetails != null && inAppDetails.size()>0)
						((MyApplication) getApplication()).buyInApp(GalleryActivity.this);
				}
			}
		});
		// Hides the button at start when ads are already off.
		if (isAdsHidden(GalleryActivity.this)) {
			btnRemoveAds.setVisibility(View.GONE);
		}


	}
	
	@Override
	protected void finishUnityAds(String placementId,
			UnityAds.UnityAdsShowCompletionState state) {
		// Only a fully watched ad on the unlock placement counts; the key saved when the locked
		// tile was clicked, such as "unlock_puzzles_1_6", is handed to unlockLevelByPacementId.
		if (placementId.equals(UNLOCK_PUZZLES) && state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
			String puzzleIdentifier = Settings.getString(self(), "CURRENT_UNLOCK_PUZZLE_CODE", null);
			unlockLevelByPacementId(puzzleIdentifier);
			if (picturesPagerAdapter != null) {
				// Rebuilds the pages so the lock overlay is redrawn, since getItemPosition makes
				// every page rebuild.
				picturesPagerAdapter.notifyDataSetChanged();
			}
			// Opens the remembered tile, e.g. page 1 cell 6 gives puzzle 1 * 8 + 6 + 1 = 15.
			startNextActivity(picturePage * picturesOnPageCount + picturePosition + 1);
		}
	}

	/**
	 * When the saved version name differs from the current one, stores the new name and returns
	 * true, so the first run (saved value empty) and each update return true once; if package info
	 * can't be read it returns true without storing anything.
	 */
	public boolean isNewVersion() {
		String lastVersion = SettingsHelper.getString(this, "last_version", "");
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
			String currentVersion = pInfo.versionName;
			if(lastVersion.equals(currentVersion)){
				return false;
			} else{
				SettingsHelper.setString(this, "last_version", currentVersion);
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Defaults to true when nothing has been stored; setCopyFilesResult writes at once with
	 * commit.
	 */
	public boolean getCopyFilesResult() {
		SharedPreferences prefs = getSharedPreferences("copy_files", MODE_PRIVATE);
		
		return prefs.getBoolean("copy_files_result", true);
	}

	public void setCopyFilesResult(boolean newValue) {
		SharedPreferences prefs = getSharedPreferences("copy_files", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("copy_files_result", newValue);
		editor.commit();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}




	
    /**
     * Sets up the shared Universal Image Loader instance with low thread priority, one cached size
     * per image in memory, MD5-named disk cache files, and LIFO order, so the most recently
     * requested tiles load first.
     */
    public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	        .threadPriority(Thread.NORM_PRIORITY - 2)
	        .denyCacheImageMultipleSizesInMemory()
	        .discCacheFileNameGenerator(new Md5FileNameGenerator())	        
	        .writeDebugLogs()
	        .tasksProcessingOrder(QueueProcessingType.LIFO)	        
	        .build();
		// Initialize ImageLoader with configuration.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);			
    }

	private boolean isFullVersion(){
    	// Treats any package name that contains "full" as the full build.
    	return getPackageName().contains("full");
    }

	@Override
	public void onStart() {
		super.onStart();
		
		// Reports retention and checks whether to offer the rating dialog each time the screen
		// becomes visible.
		MarketingHelper.reportRetantion(this, null);

		rate();
	}

	@Override
	public void onResume() {
		active = true;
		// Hides the loading overlay that startNextActivity shows before it leaves this screen.
		ivLoading.setVisibility(View.INVISIBLE);
		ivShadow.setVisibility(View.INVISIBLE);

		((MyApplication) getApplication()).setOnPurchaseUpdated(new MyApplication.OnPurchaseUpdated() {
			// Called by the application when purchases change; shows or hides the remove-ads
			// button by the current ad state.
			@Override
			public void update() {
				if(btnRemoveAds!=null){
					if(isAdsHidden(GalleryActivity.this)){
						btnRemoveAds.setVisibility(View.GONE);
					} else{
						btnRemoveAds.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		((MyApplication) getApplication()).runOnResume();
		// One-shot flag: it is cleared before the interstitial is shown, so each request plays the
		// ad once.
		if(Settings.getBoolean(this, "show_interstitial_on_back", false)==true){
			Settings.setBoolean(this, "show_interstitial_on_back", false);
			displayInterstitialAd("video");
		}
		super.onResume();
	}



	@Override
	public void onPause() {
		active = false;
		super.onPause();


	}

	@Override
	public void onStop() {
		super.onStop();


	}


	/**
	 * When the show_ads resource is false, ads are always hidden; otherwise they are hidden for
	 * the full build, during the trial period, or once the promo app has been found installed.
	 */
	public boolean IsAdsHidden(){
		if (getResources().getBoolean(R.bool.show_ads)) {
			return isFullVersion() || MarketingHelper.isTrialPeriod(this) || isPromoAppInstalled();
		}
		return true;
	}

	/**
	 * Updates the rate condition and shows the rating dialog when showRate(10) allows it; any
	 * Throwable is printed and passed to ExceptionHandler, so it can't end onStart.
	 */
	private void rate() {
		try {
			if (marketingHelper != null) {
				marketingHelper.updateRateCondition();
				if (marketingHelper.showRate(10)) {
					showDialog(Dialogs.RATE);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			new ExceptionHandler(e, "ShowRate");
		}
	}
	
	/**
	 * Views of one grid cell: id is the cell's layout id in item_grid, then the picture, its
	 * shadow frame, the dark overlay and the lock icon.
	 */
	private static class HolderView {
		private final int id;
		private ImageView image;
		private ImageView shadow;
		private ImageView dark;
		private ImageView lock;

		private HolderView(int id) {
			this.id = id;
		}
	}

	private final class Dialogs {
		private final static int RATE = 1;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
				
		case Dialogs.RATE:
			return GalleryActivity.marketingHelper != null ? GalleryActivity.marketingHelper.createRateDialog(getString(R.string.rateTitle), getPackageName()) : null;
			
		default:
			return null;
		}		
	}

	public boolean isPromoAppInstalled() {
		// A stored true result is reused, so once the promo app has been seen the check stays
		// true.
		if(isPromoAppAlreadyChecked())return true;
		// Looks the resource up by name, so a build without promo_app_packagename gets id 0 and
		// returns false.
		int id = getResources().getIdentifier("promo_app_packagename", "string", getPackageName());
		if (id==0) return false;
		String prId = getResources().getString(id);
		if (prId == null || prId.equals("")) return false;

		PackageManager pm = getPackageManager();
		boolean packageInstalled = false;
		// The app counts as installed only if the package manager gives a launch intent for it.
		if (pm.getLaunchIntentForPackage(prId) != null)
			packageInstalled = true;

		if(packageInstalled){
			SharedPreferences prefs = getSharedPreferences("promo_app", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("promo_app_installed", true);
			editor.commit();
		}
		
		return packageInstalled;
	}
	
	public boolean isPromoAppAlreadyChecked() {
		SharedPreferences prefs = getSharedPreferences("promo_app", MODE_PRIVATE);

		return prefs.getBoolean("promo_app_installed", false);
	}

	private void formImageUrls() {
		try {
			// Keeps only files ending in .jpg or .png from the pictures folder.
			pathes = new ArrayList<String>();
			String[] files = getAssets().list("sd/pictures");
			for (int i = 0; i < files.length; i++) {
				if (files[i].endsWith(".jpg") || files[i].endsWith(".png")) {
					pathes.add("assets://sd/pictures/" + files[i]);
				}
			}
			Collections.sort(pathes, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					// Sorts by the number in the file name, so "10.jpg" comes after "2.jpg"; every
					// picture name must be a plain number for parseInt.
					int l = Integer.parseInt(lhs.replace("assets://sd/pictures/", "").replace(".jpg", "").replace(".png", ""));
					int r = Integer.parseInt(rhs.replace("assets://sd/pictures/", "").replace(".jpg", "").replace(".png", ""));
					return l - r;
				}
			});

			// Promo files are sorted by the number before their first underscore, e.g. "2_a.png"
			// before "10_b.png", and are added after all pictures, so they fill the last pages.
			files = getAssets().list("sd/promo");
			List<String> filesL = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				filesL.add(files[i]);
			}
			Collections.sort(filesL, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					int l = Integer.parseInt(lhs.split("_")[0]);
					int r = Integer.parseInt(rhs.split("_")[0]);
					return l - r;
				}
			});
			for (int i = 0; i < filesL.size(); i++) {
				pathes.add("assets://sd/promo/" + filesL.get(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The adapter is still null during onCreate, so this refresh matters only on a later call.
		if (picturesPagerAdapter != null) {
			picturesPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds each page from the item_grid layout of eight cells and binds each cell to a handler
	 * chosen from its path.
	 */
	public class PicturesPagerAdapter extends PagerAdapter {
		public PicturesPagerAdapter() {
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			View imageLayout = getLayoutInflater().inflate(R.layout.item_grid, container, false);
			HolderView[] holders = new HolderView[] { new HolderView(R.id.item1), new HolderView(R.id.item2), new HolderView(R.id.item3), new HolderView(R.id.item4),
					new HolderView(R.id.item5), new HolderView(R.id.item6), new HolderView(R.id.item7), new HolderView(R.id.item8) };

			for (int i = 0; i < holders.length; i++) {
				ViewGroup item = imageLayout.findViewById(holders[i].id);
				holders[i].image = item.findViewById(R.id.image);
				holders[i].shadow = item.findViewById(R.id.imageShadow);
				holders[i].dark = item.findViewById(R.id.imageDark);
				holders[i].lock = item.findViewById(R.id.imageLock);
			}

			int pagesCount = getPagesCount();
			// Maps the pager position to a page index; cell i shows path number page * 8 + i, e.g.
			// page 2 cell 3 shows path 19.
			int finalPosition = position % pagesCount;
			for (int i = 0; i < picturesOnPageCount; i++) {
				int counter = picturesOnPageCount * finalPosition + i;
				Log.d("AAA", "position = " + position + " pageCount = " + pagesCount + " positionInList = " + finalPosition + " index = " + counter);
				// Cells past the end of the list, on a partly filled last page, keep the layout's
				// defaults.
				if (pathes.size() > counter) {
					// The order of checks matters: a path containing "null" comes first, then the
					// picture named 1.png becomes the photo-picker tile, then the rate, share and
					// promo substrings; any other path is a normal puzzle picture.
					if (pathes.get(counter).contains("null")) {
						actionForNullPicture(holders[i], pathes.get(counter), finalPosition, i);
					} else if(pathes.get(counter).endsWith("pictures/1.png")){
						actionForChooseFile(holders[i], pathes.get(counter), finalPosition, i);
					} else if(pathes.get(counter).contains("rateus") || pathes.get(counter).contains("rate_us")){
						actionForRateUs(holders[i], pathes.get(counter), finalPosition, i);
					} else if(pathes.get(counter).contains("share")){
						actionForShare(holders[i], pathes.get(counter), finalPosition, i);
					} else if(pathes.get(counter).contains("promo")){
						actionForPromoApp(holders[i], pathes.get(counter), finalPosition, i);
					} else {
						actionForPicture(holders[i], pathes.get(counter), finalPosition, i);
					}
				}
			}

			// The holders go in the tag, and the returned layout is the page key checked in
			// isViewFromObject.
			imageLayout.setTag(holders);
			container.addView(imageLayout);

			return imageLayout;
		}

		/**
		 * Shows the image with every overlay hidden and both click handlers removed, so a tap does
		 * nothing.
		 */
		private void actionForNullPicture(final HolderView holder, final String imagePath, final int position, final int index) {
			holder.shadow.setVisibility(View.INVISIBLE);
			holder.dark.setVisibility(View.INVISIBLE);
			holder.lock.setVisibility(View.INVISIBLE);
			imageLoader.displayImage(imagePath, holder.image, optionsPictures, null);
			holder.image.setOnClickListener(null);
			holder.image.setOnLongClickListener(null);
		}

		private void actionForRateUs(final HolderView holder, final String imagePath, final int position, final int index) {
			holder.shadow.setVisibility(View.INVISIBLE);
			imageLoader.displayImage(imagePath, holder.image, optionsPictures, null);
			holder.dark.setVisibility(View.INVISIBLE);
			holder.lock.setVisibility(View.INVISIBLE);
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the store page built from rateUrlPrefix and this package name when the
					// path contains "rateus".
					if(imagePath.contains("rateus")){
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(getString(R.string.rateUrlPrefix) + getPackageName()));
						startActivity(i);
					}
				}
			});
		}
		private void actionForShare(final HolderView holder, final String imagePath, final int position, final int index) {
			holder.shadow.setVisibility(View.INVISIBLE);
			imageLoader.displayImage(imagePath, holder.image, optionsPictures, null);
			holder.dark.setVisibility(View.INVISIBLE);
			holder.lock.setVisibility(View.INVISIBLE);
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends a plain-text recommendation with a store link through a chooser; any
					// exception while starting it is dropped.
					if(imagePath.contains("share")){
						try {
							Intent shareIntent =   new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
							String shareMessage = "\nLet me recommend you this application\n\n";
							shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + "com.syneno.games.puzzles.girls" + "\n\n";
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							startActivity(Intent.createChooser(shareIntent, "choose one"));
						} catch(Exception e) {
						}
					}
				}
			});
		}

		private void actionForPromoApp(final HolderView holder, final String imagePath, final int position, final int index) {
			holder.shadow.setVisibility(View.VISIBLE);
			holder.shadow.setImageResource(R.drawable.shadow_icon);
			imageLoader.displayImage(imagePath, holder.image, optionsPictures, null);
			holder.dark.setVisibility(View.INVISIBLE);
			holder.lock.setVisibility(View.INVISIBLE);
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The target package is the text after the first underscore with ".png"
					// removed, e.g. "3_pkg.name.png" gives the store id "pkg.name".
					String promo_app = "https://play.google.com/store/apps/details?id=" + imagePath.split("_")[1].replace(".png", "");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(promo_app));
					startActivity(intent);
				}
			});
		}

		private void actionForPicture(final HolderView holder, final String imagePath, final int page, final int index) {
			holder.shadow.setVisibility(View.VISIBLE);
			holder.shadow.setImageResource(R.drawable.preview_shadow);
			// Cells 4 to 7 of each page are locked unless the preference
			// "unlock_puzzles_<page>_<cell>" is true; cells 0 to 3 are always open.
			if (index % picturesOnPageCount > 3) {
				boolean unlocked = PreferenceManager.getDefaultSharedPreferences(self()).getBoolean(UNLOCK_PUZZLES + "_" + page + "_" + index, false);
				if (!unlocked) {

					holder.dark.setVisibility(View.VISIBLE);
					holder.lock.setVisibility(View.VISIBLE);

				} else{
					holder.dark.setVisibility(View.INVISIBLE);
					holder.lock.setVisibility(View.INVISIBLE);
				}
			} else{
				holder.dark.setVisibility(View.INVISIBLE);
				holder.lock.setVisibility(View.INVISIBLE);
			}
			imageLoader.displayImage(imagePath, holder.image, optionsPictures, null);
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the flag again at click time, since the page may have been built
					// before an unlock.
					if (index % picturesOnPageCount > 3) {
						boolean unlocked = PreferenceManager.getDefaultSharedPreferences(self()).getBoolean(UNLOCK_PUZZLES + "_" + page + "_" + index, false);
						if (!unlocked) {
							// Stores the tile and its key before the watch-to-unlock dialog,
							// because finishUnityAds needs them after the ad.
							picturePage = page;
							picturePosition = index;
							Settings.setString(self(), "CURRENT_UNLOCK_PUZZLE_CODE", UNLOCK_PUZZLES + "_" + page + "_" + index);
							RateUs.showWatchToUnlockHintDialog(self(), UNLOCK_PUZZLES, R.drawable.unlock);
						} else{
							// Bundled pictures are numbered from 1, which leaves 0 for a picked
							// photo.
							startNextActivity(page * picturesOnPageCount + index + 1);
						}
					} else{
						startNextActivity(page * picturesOnPageCount + index + 1);
					}
				}
			});
		}

		private void actionForChooseFile(final HolderView holder, final String imagePath, final int position, final int index) {
			holder.shadow.setVisibility(View.INVISIBLE);
			holder.dark.setVisibility(View.INVISIBLE);
			holder.lock.setVisibility(View.INVISIBLE);
			// Shows a fixed icon instead of loading the asset image.
			holder.image.setImageResource(R.drawable.gallery_off);
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks for storage write permission, with selectPhoto as the action to run
					// once access is granted; onRequestPermissionsResult handles the answer to the
					// request.
					PermissionUtils.askPermission(GalleryActivity.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_BUTTON_PHOTO, new Runnable() {

								@Override
								public void run() {
									try {
										selectPhoto();
									} catch (Throwable ex) {}
								}
							});
				}
			});
		}
		@Override
		public int getCount() {
			// The page count follows the path list, so the adapter must be notified whenever the
			// list changes.
			return getPagesCount();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return object == view;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			// The cast expects each page root to be a LinearLayout.
			container.removeView((LinearLayout)object);
		}

		@Override
		public int getItemPosition(final Object object) {
			// Returning POSITION_NONE makes ViewPager destroy and recreate every page on
			// notifyDataSetChanged, so the lock overlays are redrawn.
			return POSITION_NONE;
		}
	}

	/**
	 * Puzzle 0 is the picked photo: its saved state for grid sizes 2, 3, 4, 5, 6, 8, 9 and 10 is
	 * cleared so a new photo starts fresh.
	 */
	private void startNextActivity(int puzzleNumber) {
		Intent activityIntent = new Intent(self(), ChoosePuzzleCountActivity.class);
		if (puzzleNumber == 0) {
			PuzzleView.clearAllParams(this, 0, 2);
			PuzzleView.clearAllParams(this, 0, 3);
			PuzzleView.clearAllParams(this, 0, 4);
			PuzzleView.clearAllParams(this, 0, 5);
			PuzzleView.clearAllParams(this, 0, 6);
			PuzzleView.clearAllParams(this, 0, 8);
			PuzzleView.clearAllParams(this, 0, 9);
			PuzzleView.clearAllParams(this, 0, 10);
		}
		activityIntent.putExtra("puzzleNumber", puzzleNumber);
		activityIntent.putExtra("puzzleFilePath", puzzleFilePath);
		// Cleared after use, so a later bundled puzzle is not sent an old photo path.
		puzzleFilePath = null;
		// The overlay stays until onResume hides it on return.
		ivShadow.setVisibility(View.VISIBLE);
		ivLoading.setVisibility(View.VISIBLE);
		startActivity(activityIntent);
	}

	private void selectPhoto() {
		try {
			Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pickPhoto.setType("image/*");
			// Starts the picker only if some app can handle it; otherwise the tap does nothing.
			if(pickPhoto.resolveActivity(getPackageManager())!=null){
				startActivityForResult(pickPhoto, SELECT_PHOTO);
			}
		}catch (Exception e){
			e.printStackTrace();
			new ExceptionHandler(e, "selectPhoto");
		}
	}
		

	@Override
	public void onStartLoad() {

	}

	@Override
	public void onBitmapReady(String imagePath) {
		// Called with the path of the picked photo; starts puzzle 0 with it.
		puzzleFilePath = imagePath;
		startNextActivity(0);
	}

	@Override
	public void onBitmapLoadError(String imagePath, boolean outOfMemory, String unsupportedEncoding) {

	}


	
	/**
	 * Folder for picked photos, named by the photoFolder string.
	 */
	public String getPath(){
		return Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder));
	}

	static {    	
		// Runs once when the class loads: initialises OpenCV and loads the native processing
		// library; a loading Error is only printed, so the activity still opens.
		OpenCVLoader.initDebug();
		try{
			System.loadLibrary("processing");
		} catch (Error err){
			err.printStackTrace();
		}
	}

	/**
	 * Gives anonymous listeners a reference to this activity.
	 */
	public Activity self() {
		return this;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the photo request code counts as a match; a grant calls selectPhoto and a denial
		// shows a toast.
		PermissionUtils.onRequestPermissionsResult(
				requestCode == REQUEST_BUTTON_PHOTO,
				grantResults,
				new Runnable() {//onAccessGranted

					@Override
					public void run() {
						try {
							selectPhoto();
						} catch (Throwable ex) {}
					}
				},

				new Runnable() {//onAccessDenied

					@Override
					public void run() {
						Toast.makeText(self(), "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
					}
				});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// For the picker, a cancel does nothing; a returned Uri goes to
		// puzzles.engine.utils.ImageLoader with the save folder from getPath, and this activity
		// receives its callbacks.
		switch (requestCode) {
			case SELECT_PHOTO:
				if(resultCode == RESULT_OK){
					if(imageReturnedIntent!=null && imageReturnedIntent.getData()!=null){
						final Uri selectedImage = imageReturnedIntent.getData();
						puzzles.engine.utils.ImageLoader imageLoader = new puzzles.engine.utils.ImageLoader(getPath());
						imageLoader.load(this, selectedImage, this);
					} else{
						// A result without data goes to onBitmapLoadError, which takes no action.
						onBitmapLoadError(null, false, "Returned intent is null");
					}
				}
				break;
		}
	}
}
