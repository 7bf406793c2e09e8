/*
 * Connects the main map screen's views to the fields of a MainActivity and routes taps on them to
 * its handler methods, using Butter Knife's Utils and DebouncingOnClickListener. The two-argument
 * constructor looks up each view in the given source tree and casts it to the field's type. For
 * clickable views it also installs a listener that calls the matching activity method. Each
 * clickable view is also kept in a private ViewRef field, because unbind receives no source view
 * and needs those references to detach the listeners. The intended use is one construction
 * followed by one unbind call; a second unbind throws.
 */
package com.zenraren.aperider.features.googlemap.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity_ViewBinding;

/**
 * Extends the base binding, so the super call in the constructor binds the base class's views
 * first, and super.unbind releases them last, after this class has cleared its own state.
 */
public class MainActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * The activity being bound; set in the constructor, nulled at the start of unbind, and used as
     * the marker that the bindings are still live.
     */
    private MainActivity target;

    /**
     * Each ViewRef field holds a view that received a click listener. This includes views with no
     * field on the activity, such as the reservation buttons and the pin filters, so that unbind
     * can clear every listener set here.
     */
    private View bannerLayoutViewRef;
    private View scanImgViewRef;
    private View refreshImgViewRef;
    private View btServiceViewRef;
    private View imgLocationViewRef;
    private View vwBackgroundViewRef;
    private View ivMenuViewRef;
    private View btGhostRouteInfoViewRef;
    private View btGhostReserveViewRef;
    private View titleLeftLayoutViewRef;
    private View bannerCancelLayoutViewRef;
    private View btnReservationConfirmViewRef;
    private View btnCancelReservationViewRef;
    private View btnCancelReservation2ViewRef;
    private View btnCancelViewRef;
    private View ivTopIconViewRef;
    private View ivDownIconViewRef;
    private View tvReportNameViewRef;
    private View bikePinViewRef;
    private View parkPinViewRef;
    private View bikeParkPinViewRef;
    private View ghostBikePinViewRef;
    private View lowBatteryPinViewRef;

    // Binds against the activity's decor view.
    @UiThread
    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MainActivity_ViewBinding(final MainActivity target, View source) {
        super(target, source);
        this.target = target;

        // Scratch variable reused for each clickable view: found once, cast into the field if
        // there is one, stored in its ViewRef, then given its listener.
        View view;

        // Routes around here
        target.llRouteInfo = Utils.findRequiredViewAsType(source, R.id.ll_route_info, "field 'llRouteInfo'", LinearLayout.class);
        target.txRouteId = Utils.findRequiredViewAsType(source, R.id.tx_route_id, "field 'txRouteId'", TextView.class);
        target.txRouteTime = Utils.findRequiredViewAsType(source, R.id.tx_route_time, "field 'txRouteTime'", TextView.class);
        target.txRouteDistance = Utils.findRequiredViewAsType(source, R.id.tx_route_distance, "field 'txRouteDistance'", TextView.class);
        target.txReservationMoney = Utils.findRequiredViewAsType(source, R.id.tx_reservation_money, "field 'txReservationMoney'", TextView.class);

        // Reservation
        target.txRouteAddress = Utils.findRequiredViewAsType(source, R.id.tx_route_address, "field 'txRouteAddress'", TextView.class);
        target.llReservationInfo = Utils.findRequiredViewAsType(source, R.id.ll_reservation_info, "field 'llReservationInfo'", LinearLayout.class);
        // The field name and the id differ here (txReserveNumber reads R.id.tx_bike_id), so a
        // rename on either side must keep this pairing.
        target.txReserveNumber = Utils.findRequiredViewAsType(source, R.id.tx_bike_id, "field 'txReserveNumber'", TextView.class);
        target.address = Utils.findRequiredViewAsType(source, R.id.bike_subscribe_address, "field 'address'", TextView.class);
        target.downTime = Utils.findRequiredViewAsType(source, R.id.tx_reservation_down_time, "field 'downTime'", TextView.class);
        target.downTime2 = Utils.findRequiredViewAsType(source, R.id.tx_reservation_down_time2, "field 'downTime2'", TextView.class);

        // Bike Detail
        target.llBikeUse = Utils.findRequiredViewAsType(source, R.id.ll_bike_use, "field 'llBikeUse'", LinearLayout.class);
        target.descriptionText = Utils.findRequiredViewAsType(source, R.id.tx_use_bike_info, "field 'descriptionText'", TextView.class);
        target.useNum = Utils.findRequiredViewAsType(source, R.id.tx_use_bike_num, "field 'useNum'", TextView.class);
        target.useDistance = Utils.findRequiredViewAsType(source, R.id.tx_use_bike_distance, "field 'useDistance'", TextView.class);
        target.useTime = Utils.findRequiredViewAsType(source, R.id.tx_use_bike_time, "field 'useTime'", TextView.class);
        target.useEnergy = Utils.findRequiredViewAsType(source, R.id.tx_use_energy_value, "field 'useEnergy'", TextView.class);
        target.useCost = Utils.findRequiredViewAsType(source, R.id.tx_use_amount, "field 'useCost'", TextView.class);

        // Banner
        view = Utils.findRequiredView(source, R.id.banner_layout, "field 'bannerLayout' and method 'viewBannerInfo'");
        // castView checks the found view against CardView; a layout that uses another view type
        // for banner_layout makes binding throw at runtime rather than fail to compile.
        target.bannerLayout = Utils.castView(view, R.id.banner_layout, "field 'bannerLayout'", CardView.class);
        bannerLayoutViewRef = view;
        // DebouncingOnClickListener filters out rapid repeat taps, so a quick double tap reaches
        // viewBannerInfo once; the handler runs from doClick, not onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.viewBannerInfo();
            }
        });
        target.bannerImg = Utils.findRequiredViewAsType(source, R.id.banner_image, "field 'bannerImg'", ImageView.class);

        view = Utils.findRequiredView(source, R.id.img_scan, "field 'scanImg' and method 'scanQRCode'");
        target.scanImg = Utils.castView(view, R.id.img_scan, "field 'scanImg'", ImageView.class);
        scanImgViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.scanQRCode();
            }
        });

        view = Utils.findRequiredView(source, R.id.img_refresh, "field 'refreshImg' and method 'refreshMap'");
        target.refreshImg = Utils.castView(view, R.id.img_refresh, "field 'refreshImg'", ImageView.class);
        refreshImgViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.refreshMap();
            }
        });

        // Refresh Bar
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);

        // Bike options
        view = Utils.findRequiredView(source, R.id.btService, "field 'btService' and method 'serviceButtonAction'");
        target.btService = Utils.castView(view, R.id.btService, "field 'btService'", Button.class);
        btServiceViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.serviceButtonAction();
            }
        });

        // User Guide
        target.rvUserGuide = Utils.findRequiredViewAsType(source, R.id.rvUserGuide, "field 'rvUserGuide'", RecyclerView.class);

        view = Utils.findRequiredView(source, R.id.img_location, "field 'imgLocation' and method 'moveToMyLocation'");
        target.imgLocation = Utils.castView(view, R.id.img_location, "field 'imgLocation'", ImageView.class);
        imgLocationViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.moveToMyLocation();
            }
        });

        // Route/Reservation Dashboard
        target.llReservationCollapse = Utils.findRequiredViewAsType(source, R.id.llReserveCollapsed, "field 'llReservationCollapse'", LinearLayout.class);
        target.llReservationExpanded = Utils.findRequiredViewAsType(source, R.id.llReserveExpanded, "field 'llReservationExpanded'", LinearLayout.class);
        target.tvUnlockBike = Utils.findRequiredViewAsType(source, R.id.tvUnlockBike, "field 'tvUnlockBike'", TextView.class);

        // Background View
        view = Utils.findRequiredView(source, R.id.vwBackground, "field 'vwBackground' and method 'backgroundViewTap'");
        target.vwBackground = view;
        vwBackgroundViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.backgroundViewTap();
            }
        });

        // Left PopUp Menu
        view = Utils.findRequiredView(source, R.id.ivMenu, "field 'ivMenu' and method 'leftMenuAction'");
        target.ivMenu = Utils.castView(view, R.id.ivMenu, "field 'ivMenu'", ImageView.class);
        ivMenuViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.leftMenuAction();
            }
        });

        // Ghost Buttons
        view = Utils.findRequiredView(source, R.id.btGhostRouteInfo, "field 'btGhostRouteInfo' and method 'openGhostDialog'");
        target.btGhostRouteInfo = Utils.castView(view, R.id.btGhostRouteInfo, "field 'btGhostRouteInfo'", Button.class);
        btGhostRouteInfoViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openGhostDialog();
            }
        });
        view = Utils.findRequiredView(source, R.id.btGhostReserve, "field 'btGhostReserve' and method 'openGhostDialog'");
        target.btGhostReserve = Utils.castView(view, R.id.btGhostReserve, "field 'btGhostReserve'", Button.class);
        btGhostReserveViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openGhostDialog();
            }
        });

        // The title's left area and the menu icon both call leftMenuAction, giving the menu two
        // tap targets.
        view = Utils.findRequiredView(source, R.id.title_left_layout, "field 'titleLeftLayout' and method 'leftMenuAction'");
        target.titleLeftLayout = Utils.castView(view, R.id.title_left_layout, "field 'titleLeftLayout'", RelativeLayout.class);
        titleLeftLayoutViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.leftMenuAction();
            }
        });

        // Taps on the banner's cancel area call cancelBannerInfo, while taps on the banner itself
        // call viewBannerInfo.
        view = Utils.findRequiredView(source, R.id.banner_cancel_layout, "field 'bannerCancelLayout' and method 'cancelBannerInfo'");
        target.bannerCancelLayout = Utils.castView(view, R.id.banner_cancel_layout, "field 'bannerCancelLayout'", RelativeLayout.class);
        bannerCancelLayoutViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancelBannerInfo();
            }
        });

        // The filter container is only referenced; the pin views inside it get their own listeners
        // further down.
        target.llFilterContainer = Utils.findRequiredViewAsType(source, R.id.llFilterContainer, "field 'llFilterContainer'", LinearLayout.class);

        // From here to the end, the views have no field on the activity; only the ViewRef keeps
        // them, and the description names just the method.
        view = Utils.findRequiredView(source, R.id.btn_reservation_confirm, "method 'reserveBikeAation'");
        btnReservationConfirmViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.reserveBikeAation();
            }
        });
        // Both cancel-reservation buttons call unreserveBikeAation, while btn_cancel below calls
        // the separate cancelReservation.
        view = Utils.findRequiredView(source, R.id.btn_cancel_reservation, "method 'unreserveBikeAation'");
        btnCancelReservationViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.unreserveBikeAation();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_cancel_reservation2, "method 'unreserveBikeAation'");
        btnCancelReservation2ViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.unreserveBikeAation();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'cancelReservation'");
        btnCancelViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancelReservation();
            }
        });
        // The top and down icons respond to taps, calling swipeUpAction and swipeDownAction
        // respectively.
        view = Utils.findRequiredView(source, R.id.ivTopIcon, "method 'swipeUpAction'");
        ivTopIconViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.swipeUpAction();
            }
        });
        view = Utils.findRequiredView(source, R.id.ivDownIcon, "method 'swipeDownAction'");
        ivDownIconViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.swipeDownAction();
            }
        });
        // Unlike most handlers here, reportNameAction receives the tapped view (p0).
        view = Utils.findRequiredView(source, R.id.tvReportName, "method 'reportNameAction'");
        tvReportNameViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.reportNameAction(p0);
            }
        });
        // All five pin filters share pinFilterClick and pass the tapped view, so the activity must
        // tell them apart from that view, for example by its id.
        view = Utils.findRequiredView(source, R.id.bikePin, "method 'pinFilterClick'");
        bikePinViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pinFilterClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.parkPin, "method 'pinFilterClick'");
        parkPinViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pinFilterClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.bikeParkPin, "method 'pinFilterClick'");
        bikeParkPinViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pinFilterClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ghostBikePin, "method 'pinFilterClick'");
        ghostBikePinViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pinFilterClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.lowBatteryPin, "method 'pinFilterClick'");
        lowBatteryPinViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pinFilterClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // The target serves as the still-bound flag. Nulling it before any clearing means a second
        // call fails here rather than running on half-cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Routes Around Here
        target.llRouteInfo = null;
        target.txRouteId = null;
        target.txRouteTime = null;
        target.txRouteDistance = null;
        target.txReservationMoney = null;

        // Reservation
        target.txRouteAddress = null;
        target.llReservationInfo = null;
        target.txReserveNumber = null;
        target.address = null;
        target.downTime = null;
        target.downTime2 = null;

        // Bike Detail
        target.llBikeUse = null;
        target.descriptionText = null;
        target.useNum = null;
        target.useDistance = null;
        target.useTime = null;
        target.useEnergy = null;
        target.useCost = null;

        // Banner
        target.bannerLayout = null;
        target.bannerImg = null;

        target.scanImg = null;
        target.refreshImg = null;

        // Refresh Bar
        target.progressBar = null;

        // Bike Options
        target.btService = null;

        // User Guide
        target.rvUserGuide = null;

        target.imgLocation = null;

        // Reservation Dashboard
        target.llReservationCollapse = null;
        target.llReservationExpanded = null;
        target.tvUnlockBike = null;

        // Background View
        target.vwBackground = null;

        // Left Menu Button
        target.ivMenu = null;

        // Ghost Buttons
        target.btGhostRouteInfo = null;
        target.btGhostReserve = null;

        target.titleLeftLayout = null;
        target.bannerCancelLayout = null;

        target.llFilterContainer = null;

        // Each listener captures target, so it is removed from its view before the ref is dropped;
        // a view still held elsewhere would otherwise keep the activity reachable. Every ref was
        // set in the constructor, so none is null on the first unbind.
        bannerLayoutViewRef.setOnClickListener(null);
        bannerLayoutViewRef = null;
        scanImgViewRef.setOnClickListener(null);
        scanImgViewRef = null;
        refreshImgViewRef.setOnClickListener(null);
        refreshImgViewRef = null;
        btServiceViewRef.setOnClickListener(null);
        btServiceViewRef = null;
        imgLocationViewRef.setOnClickListener(null);
        imgLocationViewRef = null;
        vwBackgroundViewRef.setOnClickListener(null);
        vwBackgroundViewRef = null;
        ivMenuViewRef.setOnClickListener(null);
        ivMenuViewRef = null;
        btGhostRouteInfoViewRef.setOnClickListener(null);
        btGhostRouteInfoViewRef = null;
        btGhostReserveViewRef.setOnClickListener(null);
        btGhostReserveViewRef = null;
        titleLeftLayoutViewRef.setOnClickListener(null);
        titleLeftLayoutViewRef = null;
        bannerCancelLayoutViewRef.setOnClickListener(null);
        bannerCancelLayoutViewRef = null;
        btnReservationConfirmViewRef.setOnClickListener(null);
        btnReservationConfirmViewRef = null;
        btnCancelReservationViewRef.setOnClickListener(null);
        btnCancelReservationViewRef = null;
        btnCancelReservation2ViewRef.setOnClickListener(null);
        btnCancelReservation2ViewRef = null;
        btnCancelViewRef.setOnClickListener(null);
        btnCancelViewRef = null;
        ivTopIconViewRef.setOnClickListener(null);
        ivTopIconViewRef = null;
        ivDownIconViewRef.setOnClickListener(null);
        ivDownIconViewRef = null;
        tvReportNameViewRef.setOnClickListener(null);
        tvReportNameViewRef = null;
        bikePinViewRef.setOnClickListener(null);
        bikePinViewRef = null;
        parkPinViewRef.setOnClickListener(null);
        parkPinViewRef = null;
        bikeParkPinViewRef.setOnClickListener(null);
        bikeParkPinViewRef = null;
        ghostBikePinViewRef.setOnClickListener(null);
        ghostBikePinViewRef = null;
        lowBatteryPinViewRef.setOnClickListener(null);
        lowBatteryPinViewRef = null;

        // Runs last, so the base class clears its own bindings only after this subclass has
        // finished.
        super.unbind();
    }
}
