/*
 * Shows a paged, two-column grid of coupons and coupon groups, fetched through CouponController
 * for the group given to setGroup, or for the selected retailers and categories when the group is
 * "filter". onResume calls loadData, which clears the list and requests the first page and, for a
 * logged-in account, the user's coupon states. Each listener stores its result and calls
 * checkDataLoaded, which shows a message for an empty list and, once the needed responses are in,
 * drops finished coupons in rebuildList and refreshes the adapter. Scrolling to the end appends a
 * null loader row and requests the page after mAfterId; CouponListener then removes that row and
 * appends the page. Coupons found in the user-state map are drawn as pocket cells with four
 * progress dots, and every cell shows up to four retailer logos through addRetailerList.
 */
package com.evvorix.couponclub.coupon;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.HomeFragment;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.account.Account;
import com.evvorix.couponclub.category.CategoryController;
import com.evvorix.couponclub.retailer.RetailerController;
import com.evvorix.couponclub.retailer.RetailerModel;
import com.evvorix.couponclub.search.SearchActivity;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The adapter, the scroll listener, the two response listeners and the lifecycle methods all share
 * mCouponList, mUserStateHashMap and mAfterId. mGroup must be set before the fragment resumes,
 * because onResume, loadData and setUserVisibleHint call equals on it; onCreateView can also
 * restore it from saved state.
 */
public class CouponListFragment extends GATrackedFragment {
	/**
	 * Kinds of retailer layout a CouponViewHolder can hold in its retailers frame. addRetailerList
	 * compares the holder's current kind with the one it needs and inflates a new layout only when
	 * they differ. NOT_SET is the value of a fresh holder, so the first bind always inflates.
	 */
	public static final int RETAILER_VIEW_NOT_SET = 0;
	public static final int RETAILER_VIEW_NO_RETAILER = 1;
	public static final int RETAILER_VIEW_SINGLE_RETAILER = 2;
	public static final int RETAILER_VIEW_MULTIPLE_RETAILER = 3;
	
	protected final static String TAG = "CouponListFragment";
	/**
	 * Request code used when a coupon cell opens CouponDetailActivity.
	 */
	public final static int COUPON_RESULT = 1;
	
	/**
	 * Selects what is requested: "filter" switches both the first and the later page requests to
	 * getCouponsFiltered. The values "all", "new", "lastChance", "group" and "filter" also pick
	 * the analytics screen name, and all of them except "group" pick the empty-list message.
	 */
	protected String mGroup;
	/**
	 * Passed with mGroup to getCoupons; the filtered request does not use it.
	 */
	protected String mGroupId;
	/**
	 * Paging cursor holding the last id of the previous page. It is null when there are no more
	 * pages or while a page request is in flight, and the scroll listener only requests a page
	 * when it is non-null, so one request is made per page.
	 */
	protected String mAfterId;
	
	/**
	 * Grid views looked up in onCreateView; loadData, onResume and checkDataLoaded switch their
	 * visibility between grid, spinner, message text and filter prompt.
	 */
	protected GridLayoutManager mLayoutManager;
	protected CouponGridAdapter mCouponGridAdapter;
	protected RecyclerView mGridView;
	protected ProgressBar mProgressBar;
	protected TextView mFeedbackTextView;
	
	/**
	 * Adapter view types, derived by getItemViewType from mCouponList and mUserStateHashMap. The
	 * span lookup makes the loader row the only one that spans both columns.
	 */
	protected static final int VIEW_TYPE_COUPON = 0;
	protected static final int VIEW_TYPE_GROUP = 1;
	protected static final int VIEW_TYPE_POCKET = 2;
	protected static final int VIEW_TYPE_LOADER = 3;
	protected static final int COLUMN_COUNT = 2;
	/**
	 * Page size for every coupon request, both the first page and the following ones.
	 */
	protected static final int LOAD_COUPONS_AT_ONCE = 6;
	
	/**
	 * Rows shown by the adapter, in order. A null entry is the loader row and only ever sits at
	 * the end. The list is null until the first page arrives, which getItemCount reports as zero
	 * rows.
	 */
	protected ArrayList<CouponUnion> mCouponList;
	/**
	 * Maps a coupon id to the user's state for it. It is filled only by the user-state request,
	 * which is made only for a logged-in account; a coupon with an entry is drawn as a pocket
	 * cell.
	 */
	protected HashMap<String, CouponUserState> mUserStateHashMap;
	protected CouponController mCouponController;
	/**
	 * loadData resets both flags. For a logged-in user, checkDataLoaded waits until both are true
	 * before rebuilding and showing the list, and both stay true for every later page.
	 */
	protected boolean mCouponsLoaded = false;
	protected boolean mUserStateLoaded = false;
	
	/**
	 * Shared by both listeners so that at most one error dialog is open at a time; it is cleared
	 * when that dialog's OK button is pressed.
	 */
	protected boolean isShowingDialog = false;
	private ViewGroup mFilterFeedbackView;
	private Button mFilterFeedbackButton;
	/**
	 * Read in onCreateView and onCreateOptionsMenu, so setShowSearchButton only takes effect if it
	 * is called before the view is created.
	 */
	private boolean mShowSearchButton = true;

	public void setGroup(String group) {
		mGroup = group;
	}
	
	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.couponlist_fragment, null);
		
		
		// A saved group replaces whatever setGroup stored, so a recreated fragment keeps its
		// group; onSaveInstanceState writes the same key.
		if (savedInstanceState != null && savedInstanceState.containsKey("group"))
			mGroup = savedInstanceState.getString("group");
		
		if (mShowSearchButton) {
			setHasOptionsMenu(true);
		}
		
		mFeedbackTextView = (TextView) view.findViewById(R.id.couponlist_text);
		mFilterFeedbackView = (ViewGroup) view.findViewById(R.id.couponlist_filter_feedback);
		mGridView = (RecyclerView) view.findViewById(R.id.couponlist_gridview);
		mProgressBar = (ProgressBar) view.findViewById(R.id.couponlist_progressbar);
		mFilterFeedbackButton = (Button) view.findViewById(R.id.couponlist_filter_feedback_button);
		
		mLayoutManager = new GridLayoutManager(getActivity(), COLUMN_COUNT);
		
		// Coupon, group and pocket cells each take one of the COLUMN_COUNT columns, while the
		// loader takes the full width so it sits alone under the last cells. The lookup reads
		// mCouponGridAdapter, which is assigned below, before any layout pass can call it.
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				switch (mCouponGridAdapter.getItemViewType(position)) {
				case VIEW_TYPE_COUPON:
				case VIEW_TYPE_GROUP:
				case VIEW_TYPE_POCKET:
					return 1;
				case VIEW_TYPE_LOADER:
					return COLUMN_COUNT;
				default:
					return -1;
				}
			}
		});
		
		mCouponGridAdapter = new CouponGridAdapter();
		// getItemId hashes the coupon or group id, so rows keep their views across the
		// notifyDataSetChanged calls in checkDataLoaded.
		mCouponGridAdapter.setHasStableIds(true);
		mGridView.setLayoutManager(mLayoutManager);
		// Infinite scroll: once the last adapter position is on screen and a cursor exists, the
		// next page is fetched.
		mGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				
				final int visibleItemCount = mLayoutManager.getChildCount();
				final int totalItemCount = mLayoutManager.getItemCount();
				final int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
		    	
				// Example: with 6 items, 4 attached children and first visible position 2, the
				// check is 4 + 2 >= 6, so the next page is requested. A null mAfterId means either
				// no more pages or a request already pending, and then nothing happens.
				if ((mAfterId != null) && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
					// The loader row is appended before the request so that
					// CouponListener.onCompleted can remove it as the last entry when the page
					// arrives.
					addLoader();
					
					// Later pages use the same kind of request as loadData, with the current
					// retailer and category selection, but pass mAfterId as the cursor.
					if (mGroup.equals("filter")) {
						ArrayList<String> retailerIdList = RetailerController.getSelectedRetailerIds(getActivity());
						ArrayList<String> categoryIdList = CategoryController.getSelectedCategoriesIds(getActivity());

						mCouponController.getCouponsFiltered(mAfterId, LOAD_COUPONS_AT_ONCE, retailerIdList, categoryIdList, new CouponListener());
					}
					else {
						mCouponController.getCoupons(mGroup, mAfterId, LOAD_COUPONS_AT_ONCE, mGroupId, new CouponListener());
					}
					
					// Clearing the cursor blocks new requests from further scroll events until
					// onCompleted stores the next cursor.
					mAfterId = null;
				}
			}
		});
		mGridView.setAdapter(mCouponGridAdapter);
		
		mFeedbackTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		// Puts a 15 dp gap between cells and, because includeEdge is true, along the outer edges
		// as well.
		mGridView.addItemDecoration(new GridSpacingItemDecoration(COLUMN_COUNT, Utils.dpToPixels(getActivity(), 15), true));
		updateTypefaces(view);
		
		return view;
	}

	
	/**
	 * Common base type, so the adapter can return both loader and coupon holders.
	 */
	protected class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View view) {
			super(view);
		}
	}

	/**
	 * Holder for the full-width loader row; onBindViewHolder binds nothing to it.
	 */
	protected class LoaderViewHolder extends ViewHolder {
		public LoaderViewHolder(View view) {
			super(view);
		}
	}
	
	/**
	 * One holder class serves coupon, group and pocket cells. The constructor looks up only the
	 * views that the layout for its view type contains, so fields belonging to other types stay
	 * null.
	 */
	protected class CouponViewHolder extends ViewHolder {
		/**
		 * Retailer layout currently inside retailers; addRetailerList reads and updates it.
		 */
		public int nrRetailerType = RETAILER_VIEW_NOT_SET;
		
		public RoundedImageView image;
		public RelativeLayout infoView;
		public TextView price;
		public TextView availability;
		public ProgressBar availabilityBar;
		public FrameLayout retailers;
		
		/**
		 * Assigned by addRetailerList when it inflates the single or multiple retailer layout, and
		 * reused while that layout stays in place.
		 */
		public NetworkImageView retailerSingleImage;
		public NetworkImageView retailerMultipleImage0;
		public NetworkImageView retailerMultipleImage1;
		public NetworkImageView retailerMultipleImage2;
		public NetworkImageView retailerMultipleImage3;
		public TextView retailerMultipleTextView;
		
		/**
		 * Pocket-only views; onBindViewHolder picks their images from the user state and the
		 * coupon state.
		 */
		public LinearLayout stateView;
		public ImageView barcodeImageView;
		public ImageView receiptImageView;
		public ImageView questionImageView;
		public ImageView reviewImageView;

		
		public CouponViewHolder(int viewType, View view) {
			super(view);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read when the click happens, so it follows later inserts and
					// removals; NO_POSITION means the holder is no longer tied to a row, and the
					// click is ignored.
					int index = getAdapterPosition();
					
					if (index != RecyclerView.NO_POSITION) {
						CouponUnion union = mCouponList.get(index);
						
						// type 0 is a single coupon, anything else a group
						if (union.getType() == CouponUnion.PRODUCT) {
							CouponModel coupon = union.getCoupon();
						
							// A single coupon opens its detail screen for a result under
							// COUPON_RESULT; a group opens CouponGroupActivity with the group as
							// an extra.
							Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
							intent.putExtra("couponId", coupon.id);
							startActivityForResult(intent, COUPON_RESULT);
						}
						else {
							Intent intent = new Intent(getActivity(), CouponGroupActivity.class);
							intent.putExtra("group", union.getGroup());
							startActivity(intent);
						}
							
					}
				}
			});
			
			// Group cells have no info view or availability bar, and pocket cells use their own
			// view ids; only the retailers frame uses the same id in all three layouts.
			switch (viewType) {
			case VIEW_TYPE_COUPON: 
				image = (RoundedImageView) view.findViewById(R.id.couponlist_item_image);
				infoView = (RelativeLayout) view.findViewById(R.id.couponlist_item_info_view);
				price = (TextView) view.findViewById(R.id.couponlist_item_price);
				
				availability = (TextView) view.findViewById(R.id.couponlist_item_availability);
				availabilityBar = (ProgressBar) view.findViewById(R.id.couponlist_item_availability_bar);
				
				retailers = (FrameLayout) view.findViewById(R.id.couponlist_item_retailer_layout);

				price.setTypeface(FontUtil.LatoBold(getActivity()));
				availability.setTypeface(FontUtil.Lato(getActivity()));
				break;
			case VIEW_TYPE_GROUP:
				image = (RoundedImageView) view.findViewById(R.id.couponlist_item_image);
				price = (TextView) view.findViewById(R.id.couponlist_item_price);
				availability = (TextView) view.findViewById(R.id.couponlist_item_availability);

				retailers = (FrameLayout) view.findViewById(R.id.couponlist_item_retailer_layout);

				price.setTypeface(FontUtil.LatoBold(getActivity()));
				availability.setTypeface(FontUtil.Lato(getActivity()));
				break;
			case VIEW_TYPE_POCKET: 
				image = (RoundedImageView) view.findViewById(R.id.couponlist_item_pocket_image);
				infoView = (RelativeLayout) view.findViewById(R.id.couponlist_item_pocket_info_view);
				price = (TextView) view.findViewById(R.id.couponlist_item_pocket_price);
				
				stateView = (LinearLayout) view.findViewById(R.id.couponlist_item_pocket_state_view);
				
				barcodeImageView = (ImageView) view.findViewById(R.id.couponlist_item_pocket_state_barcode);
				receiptImageView = (ImageView) view.findViewById(R.id.couponlist_item_pocket_state_receipt);
				questionImageView = (ImageView) view.findViewById(R.id.couponlist_item_pocket_state_question);
				reviewImageView = (ImageView) view.findViewById(R.id.couponlist_item_pocket_state_review);
				
				availability = (TextView) view.findViewById(R.id.couponlist_item_pocket_availability);
				availabilityBar = (ProgressBar) view.findViewById(R.id.couponlist_item_pocket_availability_bar);
				
				retailers = (FrameLayout) view.findViewById(R.id.couponlist_item_retailer_layout);

				price.setTypeface(FontUtil.LatoBold(getActivity()));
				availability.setTypeface(FontUtil.Lato(getActivity()));
				break;
			}
		}
	}
	
	/**
	 * Turns mCouponList into rows. The view type of each row follows from the entry and from the
	 * user-state map at the time it is asked.
	 */
	protected class CouponGridAdapter extends RecyclerView.Adapter<ViewHolder> {
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			View view = null;
			ViewHolder viewHolder = null;
			
			// Each view type inflates its own item layout; the loader gets the plain holder.
			switch (viewType) {
			case VIEW_TYPE_COUPON: {
				view = inflater.inflate(R.layout.couponlist_item, viewGroup, false);
				viewHolder = new CouponViewHolder(viewType, view);
				}
				break;
			case VIEW_TYPE_GROUP:
				view = inflater.inflate(R.layout.couponlist_item_group, viewGroup, false);
				viewHolder = new CouponViewHolder(viewType, view);
				break;
			case VIEW_TYPE_POCKET:
				view = inflater.inflate(R.layout.couponlist_item_pocket, viewGroup, false);
				viewHolder = new CouponViewHolder(viewType, view);
				break;
			case VIEW_TYPE_LOADER:
				view = inflater.inflate(R.layout.couponlist_item_loader, viewGroup, false);
				viewHolder = new LoaderViewHolder(view);
				break;
				
			}
			
			return viewHolder;
		}

		@Override
		public long getItemId(int position) {
			// Ids are hash codes of the coupon or group id strings, and the loader row uses the
			// hash of a fixed string, so its id is the same every time it is added.
			CouponUnion union = mCouponList.get(position);
			
			// The loader entry is stored as null
			if (union == null) {
				return "Loading".hashCode();
			}

			if (union.getType() == CouponUnion.PRODUCT) {
				return union.getCoupon().id.hashCode();
			}
			else {
				return union.getGroup().id.hashCode();
			}
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			// Holders are recycled between rows of the same view type, so each branch sets the
			// views it uses again on every bind.
			switch (viewHolder.getItemViewType()) {
			case VIEW_TYPE_COUPON: {
				CouponViewHolder couponViewHolder = (CouponViewHolder) viewHolder;
				CouponUnion union = mCouponList.get(position);
				CouponModel coupon = union.getCoupon();
				
				NumberFormat cf = Utils.getEuroFormatter();
				couponViewHolder.image.setImageUrl(coupon.imageUrl, RequestManager.getImageLoader(getActivity()));
				// totalAmount is in cents: 250 becomes 2.50 before the euro formatter turns it
				// into text.
				couponViewHolder.price.setText(getString(R.string.__retour, cf.format(coupon.totalAmount / 100.0f)));
				couponViewHolder.availabilityBar.setProgress(coupon.stockPercentage);
				couponViewHolder.availability.setText(getResources().getString(R.string.nog_beschikbaar));
				couponViewHolder.image.setAlpha(1.00f);
				couponViewHolder.availabilityBar.setVisibility(View.VISIBLE);
				
				// Only "available" and "lastChance" restyle the cell. For any other coupon state,
				// the colors and info background stay as the layout or an earlier bind left them.
				if(coupon.state.equals("available")){
					couponViewHolder.price.setTextColor(getResources().getColor(R.color.cc_text_red));
					couponViewHolder.availability.setTextColor(getResources().getColor(R.color.cc_light_blue));
					couponViewHolder.infoView.setBackgroundResource(R.drawable.cc_coupon_info_white);
				}
				else if(coupon.state.equals("lastChance")){
					// expirationDate is in seconds. For example, 1000 s becomes 1,000,000 ms.
					Date date = new Date(coupon.expirationDate * 1000L);		
					// The pattern follows the default locale. Any dots in the formatted text, such
					// as those after abbreviated month names, are removed.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
					String dateText = dateFormat.format(date).replace(".", "");
					couponViewHolder.availability.setText(getResources().getString(R.string.geldig_tm__, dateText));
					couponViewHolder.price.setTextColor(getResources().getColor(R.color.cc_white));
					couponViewHolder.availability.setTextColor(getResources().getColor(R.color.cc_white));
					couponViewHolder.infoView.setBackgroundResource(R.drawable.cc_coupon_info_red);
				}
				
				// Retailer logos are bound last. The retailer layout is inflated only if this
				// holder showed a different kind of retailer layout before.
				addRetailerList(couponViewHolder, coupon.retailerIdList);
			}
				break;
			case VIEW_TYPE_GROUP:
				CouponUnion union = mCouponList.get(position);
				GroupModel group = union.getGroup();
			
				CouponViewHolder couponViewHolder = (CouponViewHolder) viewHolder;
				NumberFormat cf = Utils.getEuroFormatter();				
				couponViewHolder.image.setImageUrl(group.imageUrl, RequestManager.getImageLoader(getActivity()));
				// The same cents-to-euros step as the coupon cell: a totalAmount of 1999 shows as
				// 19.99.
				couponViewHolder.price.setText(getString(R.string.__retour, cf.format(group.totalAmount * 0.01f)));
				// nrProducts fills the number in the format string.
				couponViewHolder.availability.setText(getResources().getString(R.string.in_nr_uitvoeringen, group.nrProducts));
				
				addRetailerList(couponViewHolder, group.retailerIdList);
				break;
			case VIEW_TYPE_POCKET:
				couponViewHolder = (CouponViewHolder) viewHolder;
				CouponUnion pocketUnion = mCouponList.get(position);
				CouponModel pocketCoupon = pocketUnion.getCoupon();
				// Pocket rows only exist for coupons whose id is in mUserStateHashMap (see
				// getItemViewType), so this lookup finds a state.
				CouponUserState userState = mUserStateHashMap.get(pocketCoupon.id);
				
				couponViewHolder.image.setImageUrl(pocketCoupon.imageUrl, RequestManager.getImageLoader(getActivity()));
				couponViewHolder.price.setText(getString(R.string.__retour, Utils.getEuroFormatter().format(pocketCoupon.totalAmount / 100.0f)));
				couponViewHolder.availabilityBar.setProgress(pocketCoupon.stockPercentage);
				couponViewHolder.availability.setText(getResources().getString(R.string.nog_beschikbaar));
				// The branch below for both optional steps dims the image and hides the bar, so
				// both are reset here before a recycled pocket holder is bound to another coupon.
				couponViewHolder.image.setAlpha(1.00f);
				couponViewHolder.availabilityBar.setVisibility(View.VISIBLE);
				
				if(pocketCoupon.state.equals("available")){
					couponViewHolder.price.setTextColor(getResources().getColor(R.color.cc_text_red));
					couponViewHolder.availability.setTextColor(getResources().getColor(R.color.cc_light_blue));
					couponViewHolder.infoView.setBackgroundResource(R.drawable.cc_coupon_info_white);
				}
				else if(pocketCoupon.state.equals("lastChance")){
					// Same seconds-to-milliseconds conversion and date formatting as the plain
					// coupon cell.
					Date date = new Date(pocketCoupon.expirationDate * 1000L);		
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
					String dateText = dateFormat.format(date).replace(".", "");
					couponViewHolder.availability.setText(getResources().getString(R.string.geldig_tm__, dateText));
					couponViewHolder.price.setTextColor(getResources().getColor(R.color.cc_white));
					couponViewHolder.availability.setTextColor(getResources().getColor(R.color.cc_white));
					couponViewHolder.infoView.setBackgroundResource(R.drawable.cc_coupon_info_red);
				}
				
				// General normal states
				if(userState.state.equals("barcodeScanned")){
					// Each of these four main states sets all four dots. A state not listed here
					// leaves the dots as the previous bind set them.
					couponViewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_2);
					couponViewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_3);
					couponViewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_4);
				}
				else if(userState.state.equals("receiptScanned")){
					couponViewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_waiting);
					couponViewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_3);
					couponViewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_4);
				}
				else if(userState.state.equals("receiptApproved")){
					couponViewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_dot_3);
					couponViewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_dot_4);
				}
				else if(userState.state.equals("receiptUnapproved")){
					couponViewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_unapproved);
					couponViewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_3);
					couponViewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_4);
				}
				
				// Optional states
				if(userState.questionDone && !userState.reviewDone){
					// The question and review flags override the main state and also mark barcode
					// and receipt as done. Example: state receiptScanned with questionDone true
					// and reviewDone false shows the first three dots completed and the fourth
					// open.
					couponViewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_dot_4);
				}
				else if(!userState.questionDone && userState.reviewDone){
					couponViewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_dot_3);
					couponViewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
				}
				else if(userState.questionDone && userState.reviewDone){
					couponViewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					couponViewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
					// With both optional steps done the cell switches to the pocket look. On later
					// binds, the availability text, bar visibility and alpha are reset at the top
					// of this branch, while the info background is set again only for "available"
					// or "lastChance" coupons.
					couponViewHolder.availability.setText(getResources().getString(R.string.in_je_pocket));
					couponViewHolder.availabilityBar.setVisibility(View.INVISIBLE);
					couponViewHolder.infoView.setBackgroundResource(R.drawable.cc_coupon_info_pocket);
					couponViewHolder.image.setAlpha(0.50f);
					
				}
				
				// Last chance coupon state
				if (pocketCoupon.state.equals("lastChance")) {
					// The four dots get a background drawable only while the coupon is in
					// "lastChance".
					couponViewHolder.barcodeImageView.setBackgroundResource(R.drawable.cc_dot_background);
					couponViewHolder.receiptImageView.setBackgroundResource(R.drawable.cc_dot_background);
					couponViewHolder.questionImageView.setBackgroundResource(R.drawable.cc_dot_background);
					couponViewHolder.reviewImageView.setBackgroundResource(R.drawable.cc_dot_background);
				}
				else {
					// A recycled holder drops the dot backgrounds of a last-chance coupon.
					couponViewHolder.barcodeImageView.setBackgroundResource(0);
					couponViewHolder.receiptImageView.setBackgroundResource(0);
					couponViewHolder.questionImageView.setBackgroundResource(0);
					couponViewHolder.reviewImageView.setBackgroundResource(0);
				}
				
				addRetailerList(couponViewHolder, pocketCoupon.retailerIdList);
				break;
			// The loader row has no data to bind.
			case VIEW_TYPE_LOADER:
				break;
			}
		}
		
		@Override
		public int getItemViewType(int position) {
			// A null entry is the loader. A coupon becomes a pocket cell only when the user-state
			// map, which stays null until a user-state response arrives, holds its id.
			CouponUnion union = mCouponList.get(position);
			
			if (union == null) {
				return VIEW_TYPE_LOADER;
			}
			else {
				if (union.getType() == CouponUnion.PRODUCT) {
					CouponModel coupon = union.getCoupon();
					if (mUserStateHashMap != null && mUserStateHashMap.containsKey(coupon.id))
						return VIEW_TYPE_POCKET;
					
					return VIEW_TYPE_COUPON;
				}
				else {
					return VIEW_TYPE_GROUP;
				}
			}
		}

		@Override
		public int getItemCount() {
			// Zero rows until the first page has arrived.
			return (mCouponList == null) ? 0 : mCouponList.size();
		}
	}

	/**
	 * Appends the null loader entry and notifies only that one insertion, so existing rows are not
	 * rebound.
	 */
	protected void addLoader() {
		mCouponList.add(null);
		mCouponGridAdapter.notifyItemInserted(mCouponList.size() - 1);
	}
	
	/**
	 * Removes the last entry, which is the loader the scroll listener added. After removal, size()
	 * equals the removed position: a list of 7 with the loader at 6 shrinks to 6 and notifies
	 * removal at 6.
	 */
	protected void removeLoader() {
		mCouponList.remove(mCouponList.size() - 1);
		mCouponGridAdapter.notifyItemRemoved(mCouponList.size());
	}
	
	
	/**
	 * Applies the light font to the two filter prompt labels and its button. It relies on
	 * mFilterFeedbackButton having been looked up first in onCreateView.
	 */
	private void updateTypefaces(View view) {
		TextView filterFeedbackLabel1 = (TextView) view.findViewById(R.id.couponlist_filter_feedback_label_1);
		filterFeedbackLabel1.setTypeface(FontUtil.LatoLight(getActivity()));
		
		TextView filterFeedbackLabel2 = (TextView) view.findViewById(R.id.couponlist_filter_feedback_label_2);
		filterFeedbackLabel2.setTypeface(FontUtil.LatoLight(getActivity()));
		
		mFilterFeedbackButton.setTypeface(FontUtil.LatoLight(getActivity()));
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
         
        // Only the group is stored; onCreateView reads it back, and onResume fetches the list
        // again.
        outState.putString("group", mGroup);
    }
    
	
	/**
	 * Receives the user-state map. On failure it hides the spinner and shows an error dialog
	 * unless one is already open; mUserStateLoaded then stays false, so checkDataLoaded does not
	 * show the list to a logged-in user for this load.
	 */
	protected class CouponUserStateListener implements CouponController.GetCouponsUserStateListener {
		@Override
		public void onFailed(String errorString) {
			mProgressBar.setVisibility(View.INVISIBLE);

			if (!isShowingDialog) {
				// The dialog comes from LinkingFactory; the OK listener both dismisses it and
				// clears the flag, so the next failure can show a new dialog.
				final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
				dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
					@Override
					public void onClick() {
						dialog.dismiss();
						isShowingDialog = false;
					}
				});
				
				dialog.setMessage(errorString);
				dialog.setTitle(getResources().getString(R.string.alerttitle));
				dialog.show(getActivity().getSupportFragmentManager(), "dialog");
				
				isShowingDialog = true;
			}
		}

		@Override
		public void onCompleted(HashMap<String, CouponUserState> userStateHashMap) {
			// Stores the map and marks the user state as loaded; checkDataLoaded shows the list
			// only if the coupons have also arrived.
			mUserStateHashMap = userStateHashMap;
			mUserStateLoaded = true;
			
			checkDataLoaded();
		}
	}
	
	/**
	 * Receives every coupon page, the first one and all later ones; failures are handled the same
	 * way as in CouponUserStateListener.
	 */
	protected class CouponListener implements CouponController.GetCouponsListener {
		@Override
		public void onFailed(String errorString) {
			mProgressBar.setVisibility(View.INVISIBLE);
			
			if (!isShowingDialog) {
				final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
				dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
					@Override
					public void onClick() {
						dialog.dismiss();
						isShowingDialog = false;
					}
				});
				
				dialog.setMessage(errorString);
				dialog.setTitle(getResources().getString(R.string.alerttitle));
				dialog.show(getActivity().getSupportFragmentManager(), "dialog");
				
				isShowingDialog = true;
			}
		}

		@Override
		public void onCompleted(ArrayList<CouponUnion> couponList, String lastId) {
			mAfterId = lastId;
			
			// A null list means this is the first page after loadData, so the page becomes the
			// list. Otherwise this is a later page, which replaces the loader row at the end.
			if (mCouponList == null) {
				mCouponList = couponList;
			}
			else {
				removeLoader();
				
				mCouponList.addAll(couponList);
			}
			
			mCouponsLoaded = true;
			
			// Make sure mAfterId is null when no more coupons are available
			mAfterId = (lastId == null || lastId.length() == 0) ? null : lastId;
			
			// checkDataLoaded refreshes the whole grid, and that refresh also shows the appended
			// page.
			checkDataLoaded();
		}
	}
	
	/**
	 * Starts a fresh load. Clearing the list makes the next response count as a first page, and
	 * the previous controller is stopped before it is replaced. It then sends the coupon request
	 * and, for a logged-in account, the user-state request.
	 */
	public void loadData() {
        if(mCouponList != null) {
            mCouponList = null;
        }
        
		// The grid stays hidden and the spinner shown until checkDataLoaded decides what to
		// display.
		mGridView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		
		mCouponsLoaded = false;
		mUserStateLoaded = false;
		
		if (mCouponController != null) {
			mCouponController.stop();
		}
		
		mCouponController = new CouponController(getActivity());

		if (mGroup.equals("filter")) {
			ArrayList<String> retailerIdList = RetailerController.getSelectedRetailerIds(getActivity());
			ArrayList<String> categoryIdList = CategoryController.getSelectedCategoriesIds(getActivity());

			// A null cursor requests the first page.
			mCouponController.getCouponsFiltered(null, LOAD_COUPONS_AT_ONCE, retailerIdList, categoryIdList, new CouponListener());
		}
		else {
			mCouponController.getCoupons(mGroup, null, LOAD_COUPONS_AT_ONCE, mGroupId, new CouponListener());
		}
		
		// Without a login no user-state request is made, and checkDataLoaded shows the coupons as
		// soon as the coupon response arrives.
		if (Account.isLoggedIn(getActivity())) {
			mCouponController.getUserState(new CouponUserStateListener());
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
	   super.setUserVisibleHint(isVisibleToUser);

	    if(isVisibleToUser) {
    	   if (mGroup.equals("all")) {
	        	Utils.createGAScreenView(getActivity(), "coupon_overview_all");
	        }
    	   else if (mGroup.equals("new")) {
	        	Utils.createGAScreenView(getActivity(), "coupon_overview_new");
	        }
    	   else if (mGroup.equals("lastChance")) {
	        	Utils.createGAScreenView(getActivity(), "coupon_overview_last");
	        }
    	   else if (mGroup.equals("group")) {
	        	Utils.createGAScreenView(getActivity(), "coupon_overview_group");
	        }
    	   else if (mGroup.equals("filter")) {
	        	Utils.createGAScreenView(getActivity(), "coupon_overview_filter");
	        }
	    }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (mCouponController != null) {
			mCouponController.stop();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mGroup.equals("filter")) {
			if (shouldLoadFiterData()) {
				mFilterFeedbackView.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mFeedbackTextView.setVisibility(View.INVISIBLE);
				
				loadData();
			}
			else {
				mProgressBar.setVisibility(View.INVISIBLE);
				mFeedbackTextView.setVisibility(View.INVISIBLE);
				
				mGridView.setVisibility(View.INVISIBLE);
				mFilterFeedbackView.setVisibility(View.VISIBLE);
				
				mFilterFeedbackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), SearchActivity.class);
						startActivity(intent);
					}
				});
			}
		}
		else {
			loadData();
		}
	}

	// actionbar search btn
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The menu is inflated under the same flag that made onCreateView call setHasOptionsMenu.
		if (mShowSearchButton) {
			inflater.inflate(R.menu.home_menu, menu);
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.home_search:
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);
			
			Fragment fragment = getParentFragment();
			if (fragment != null && fragment instanceof HomeFragment) {
				HomeFragment homeFragment = (HomeFragment) fragment;
				homeFragment.setFilterFragmentActive();
			}
			
			result = true;
			
        	break;
        default:
        	result = super.onOptionsItemSelected(item);
        	break;
        	
        }
        
        return result;
    }

	/**
	 * True when at least one retailer or at least one category is selected; when both selections
	 * are empty there is nothing to filter on.
	 */
	private boolean shouldLoadFiterData() {
		boolean result = false;
		
		boolean noRetailersSelected = RetailerController.getSelectedRetailerIds(getActivity()).size() == 0;
		boolean noCategoriesSelected = CategoryController.getSelectedCategoriesIds(getActivity()).size() == 0;
		
		if (!noRetailersSelected || !noCategoriesSelected) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Called after each coupon or user-state response. An empty list, as opposed to a null one,
	 * hides the grid and shows a message chosen by group, with no text for "group"; any other case
	 * clears the message.
	 */
	protected void checkDataLoaded() {
		if (mCouponList != null && mCouponList.size() == 0) {
			mGridView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mFeedbackTextView.setVisibility(View.VISIBLE);
			mFilterFeedbackView.setVisibility(View.INVISIBLE);

			// No coupons to show
			if (mGroup.equals("all")) {
                mFeedbackTextView.setText(getResources().getString(R.string.er_zijn_momenteel_geen_coupons_meer_beschikbaar_maar_er_komen_regelmatig_nieuwe_bij_dus_kijk_snel_weer));
			} else if (mGroup.equals("new")) {
                mFeedbackTextView.setText(getResources().getString(R.string.er_zijn_momenteel_geen_coupons_meer_beschikbaar_maar_er_komen_regelmatig_nieuwe_bij_dus_kijk_snel_weer));
			} else if (mGroup.equals("lastChance")) {
                mFeedbackTextView.setText(getResources().getString(R.string.momenteel_zijn_er_geen_coupons_die_bijna_aflopen_of_bijna_op_zijn));
			} else if (mGroup.equals("filter")) {
                mFeedbackTextView.setText(getResources().getString(R.string.er_zijn_momenteel_geen_coupons_meer_beschikbaar_maar_er_komen_regelmatig_nieuwe_bij_dus_kijk_snel_weer));
			}
		}
		else {
			mFeedbackTextView.setVisibility(View.INVISIBLE);
			mFeedbackTextView.setText("");
		}

		// For a logged-in user, whichever response comes first only updates the message, and the
		// second one triggers the rebuild and refresh. Without a login, every call shows the grid
		// at once.
		if (Account.isLoggedIn(getActivity())) {
			if (mCouponsLoaded && mUserStateLoaded) {
				rebuildList();
				mProgressBar.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.VISIBLE);
				mCouponGridAdapter.notifyDataSetChanged();
			}
		}
		else {
			mGridView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mCouponGridAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes coupons the user is done with: a coupon is dropped when its user state is
	 * queuedForPayment, paid or ended, or when the coupon itself is ended while the user has a
	 * state for it. Groups, the null loader and coupons without a user-state entry are kept. The
	 * iterator allows removal during the walk, and the rebuild runs again for each later page.
	 */
	protected void rebuildList() {
		Iterator<CouponUnion> iterator = mCouponList.iterator();
		
		while (iterator.hasNext()) {
			CouponUnion union = iterator.next();
			
			if (union != null && union.getType() == CouponUnion.PRODUCT) {
				CouponModel coupon = union.getCoupon();
				
				if (mUserStateHashMap != null && mUserStateHashMap.containsKey(coupon.id)) {
					CouponUserState userState = mUserStateHashMap.get(coupon.id);
					if (userState.state.equals("queuedForPayment") || userState.state.equals("paid") || userState.state.equals("ended") || coupon.state.equals("ended")) {
						iterator.remove();
					}
				}
			}
		}
	}


	/**
	 * Adds spacing around grid cells. The column comes from the adapter position taken modulo
	 * spanCount.
	 */
	public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

	    private int spanCount;
	    private int spacing;
	    private boolean includeEdge;

	    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
	        this.spanCount = spanCount;
	        this.spacing = spacing;
	        this.includeEdge = includeEdge;
	    }

	    @Override
	    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
	        int position = parent.getChildAdapterPosition(view); // item position
	        int column = position % spanCount; // item column

	        if (includeEdge) {
	            // Example with spacing 30 and spanCount 2: column 0 gets left 30 and right 15, and
	            // column 1 gets left 15 and right 30. The outer edges are 30 and the middle gap is
	            // 15 + 15 = 30, so every gap is equal.
	            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacingInPixels)
	            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacingInPixels)

	            if (position < spanCount) { // top edge
	                outRect.top = spacing;
	            }
	            outRect.bottom = spacing; // item bottom
	        } else {
	            // Without edges, the same example gives column 0 left 0 and right 15, and column 1
	            // left 15 and right 0. Only the first row gets no top gap.
	            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacingInPixels)
	            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacingInPixels)
	            if (position >= spanCount) {
	                outRect.top = spacing; // item top
	            }
	        }
	    }
	}

	/**
	 * Adds retailers to the view holder
	 *  @param viewHolder the viewholder the retailers should be added to
	 * @param retailerIdList the list of retailers to add
	 */
	protected void addRetailerList(CouponViewHolder viewHolder, ArrayList<String> retailerIdList) {
		// nrRetailersToDisplay only sets the initial capacity. Every id is looked up, and ids that
		// RetailerController returns no retailer for are skipped, so the branch below is chosen by
		// the number of known retailers.
		int nrRetailersToDisplay = Math.min(4, retailerIdList.size());
		ArrayList<RetailerModel> retailerList = new ArrayList<RetailerModel>(nrRetailersToDisplay);
		for (String retailerId : retailerIdList) {
			RetailerModel retailer = RetailerController.getRetailer(getActivity(), retailerId);
			if (retailer != null) {
				retailerList.add(retailer);
			}
		}
		
		ImageLoader imageLoader = RequestManager.getImageLoader(getActivity());
		int nrRetailers = retailerList.size();
		
		// Each branch inflates a new layout only when the holder's current kind differs, then
		// records the new kind. Example: a recycled holder that last showed one retailer and now
		// gets three swaps its single layout for the multiple one.
		if (nrRetailers == 0) {
			if (viewHolder.nrRetailerType != RETAILER_VIEW_NO_RETAILER) {
				viewHolder.retailers.removeAllViews();

				View view = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_item_retailer_no, viewHolder.retailers, false);
				viewHolder.retailers.addView(view);

				TextView textView = (TextView) view.findViewById(R.id.couponlist_item_retailer_text);
				textView.setTypeface(FontUtil.LatoLight(getActivity()));
			}
			
			viewHolder.nrRetailerType = RETAILER_VIEW_NO_RETAILER;
		}
		else if (nrRetailers == 1) {
			if (viewHolder.nrRetailerType != RETAILER_VIEW_SINGLE_RETAILER) {
				viewHolder.retailers.removeAllViews();
				
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_item_retailer_single, viewHolder.retailers, false);
				viewHolder.retailers.addView(view);

				TextView textView = (TextView) view.findViewById(R.id.couponlist_item_retailer_text);
				textView.setTypeface(FontUtil.LatoLight(getActivity()));
				
				viewHolder.retailerSingleImage = (NetworkImageView) view.findViewById(R.id.couponlist_item_retailer);
			}
			
			// The logo is set on every bind, even when the single layout is reused.
			viewHolder.retailerSingleImage.setImageUrl(retailerList.get(0).imageUrl, imageLoader);
			
			viewHolder.nrRetailerType = RETAILER_VIEW_SINGLE_RETAILER;
		}
		else {
			if (viewHolder.nrRetailerType != RETAILER_VIEW_MULTIPLE_RETAILER) {
				viewHolder.retailers.removeAllViews();
				
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_item_retailer_multiple, viewHolder.retailers, false);
				viewHolder.retailers.addView(view);
				
				viewHolder.retailerMultipleImage0 = (NetworkImageView) view.findViewById(R.id.couponlist_item_retailer_0);
				viewHolder.retailerMultipleImage1 = (NetworkImageView) view.findViewById(R.id.couponlist_item_retailer_1);
				viewHolder.retailerMultipleImage2 = (NetworkImageView) view.findViewById(R.id.couponlist_item_retailer_2);
				viewHolder.retailerMultipleImage3 = (NetworkImageView) view.findViewById(R.id.couponlist_item_retailer_3);
				viewHolder.retailerMultipleTextView = (TextView) view.findViewById(R.id.couponlist_item_retailer_more_text);
				viewHolder.retailerMultipleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
			}
			
			// Four logo slots, each shown only if a known retailer exists for it. This branch has
			// at least two retailers, so with exactly two, slots 2 and 3 are hidden.
			if (retailerList.size() > 0) {
				viewHolder.retailerMultipleImage0.setVisibility(View.VISIBLE);
				viewHolder.retailerMultipleImage0.setImageUrl(retailerList.get(0).imageUrl, imageLoader);
			}
			else {
				viewHolder.retailerMultipleImage0.setVisibility(View.GONE);
			}
			
			if (retailerList.size() > 1) {
				viewHolder.retailerMultipleImage1.setVisibility(View.VISIBLE);
				viewHolder.retailerMultipleImage1.setImageUrl(retailerList.get(1).imageUrl, imageLoader);
			}
			else {
				viewHolder.retailerMultipleImage1.setVisibility(View.GONE);
			}
			
			if (retailerList.size() > 2) {
				viewHolder.retailerMultipleImage2.setVisibility(View.VISIBLE);
				viewHolder.retailerMultipleImage2.setImageUrl(retailerList.get(2).imageUrl, imageLoader);
			}
			else {
				viewHolder.retailerMultipleImage2.setVisibility(View.GONE);
			}
			
			if (retailerList.size() > 3) {
				viewHolder.retailerMultipleImage3.setVisibility(View.VISIBLE);
				viewHolder.retailerMultipleImage3.setImageUrl(retailerList.get(3).imageUrl, imageLoader);
			}
			else {
				viewHolder.retailerMultipleImage3.setVisibility(View.GONE);
			}
			
			// The "+N" label counts the ids beyond four in retailerIdList, including ids without a
			// known retailer. Example: six ids of which five are known shows "+2".
			if (retailerList.size() > 4) {
				viewHolder.retailerMultipleTextView.setVisibility(View.VISIBLE);
				viewHolder.retailerMultipleTextView.setText("+" + (retailerIdList.size() - 4));
			}
			else {
				viewHolder.retailerMultipleTextView.setVisibility(View.GONE);
			}

			
			viewHolder.nrRetailerType = RETAILER_VIEW_MULTIPLE_RETAILER;
		}
	}
	


	/**
	 * Must be called before onCreateView, which reads the flag once to enable the options menu.
	 */
	public void setShowSearchButton(boolean showSearchButton) {
		mShowSearchButton = showSearchButton;
	}
}
