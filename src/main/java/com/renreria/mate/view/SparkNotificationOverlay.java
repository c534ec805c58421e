/*
 * Shows note-transfer status and device alerts over a BaseActivity. It uses a toast at the bottom
 * for transfers, a Bluetooth status panel at the bottom, and dialogs for low battery, forgetting
 * the device, pairing to another device and failed transfers. The constructor subscribes to bus
 * events tied to the activity lifecycle and observes the battery-low state. Transfer events then
 * flow through updateFileTransferStatus into the toast or the failure alert. The flags given at
 * construction decide whether finish and progress toasts appear. Both overlay views are inflated
 * on first use, added with addContentView, and keep their child views as tags so later updates
 * skip the lookups.
 */
package com.renreria.mate.view;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.renreria.mate.BaseActivity;
import com.renreria.mate.R;
import com.renreria.mate.connectivity.SmartpadConnectivityState;
import com.renreria.mate.connectivity.SmartpadServiceState;
import com.renreria.mate.event.LiveDataEvent;
import com.renreria.mate.event.rxbus.FileTransferStatusEvent;
import com.renreria.mate.event.rxbus.RegisterEventCallback;
import com.renreria.mate.event.rxbus.RxBusSubscriber;
import com.renreria.mate.event.rxbus.SmartpadBus;
import com.renreria.mate.event.rxbus.SmartpadForgetDevice;
import com.renreria.mate.event.rxbus.SmartpadPairedToAnotherDevice;
import com.renreria.mate.graphics.QuickActionDrawable;
import com.renreria.mate.preferences.Preferences;

import io.reactivex.disposables.CompositeDisposable;

public class SparkNotificationOverlay {

	/**
	 * Flags are bits combined with OR; zero turns off the finish and progress toasts, while
	 * failure handling still runs.
	 */
	public static final int FLAG_DO_NOT_TRACK_NOTE_TRANSFER = 0;

	public static final int FLAG_TRACK_NOTE_TRANSFER = 1;

	/**
	 * Progress toasts need both this bit and FLAG_TRACK_NOTE_TRANSFER, that is flags equal to 3.
	 */
	public static final int FLAG_TRACK_NOTE_TRANSFER_PROGRESS = 2;

	/**
	 * Milliseconds an auto-hiding toast stays before hideNoteTransferMessage removes it.
	 */
	private static final int HIDE_DELAY = 1500;

	private static final String TAG = "NoteTransferStatus";

	private static final boolean DEBUG = false;

	private BaseActivity activity;

	private int flags;

	private ViewGroup status;

    private ViewGroup btStatus;

	/**
	 * Shared by the low-battery and forget-device dialogs, so neither opens while the other is
	 * showing.
	 */
	private Dialog currentDialog;

	/**
	 * Once created, this field is not cleared in this class, so only the first failure that
	 * reaches showTransferFailedAlert opens the alert.
	 */
	private Dialog transferFailedDialog;

	/**
	 * Static, so the last text of each Bluetooth status line is shared by every overlay instance
	 * and redrawn on later updates. The keys fix which lines the update loop visits, and all start
	 * as null.
	 */
	private static SparseArray<String> btStatusState = new SparseArray<>();

	static {
		btStatusState.put(R.id.bt_status_service_status, null);
		btStatusState.put(R.id.bt_status_connection_status, null);
		btStatusState.put(R.id.bt_status_request, null);
		btStatusState.put(R.id.bt_status_response, null);
		btStatusState.put(R.id.bt_status_scan_status, null);
		btStatusState.put(R.id.bt_status_device_discovered, null);
	}

    public SparkNotificationOverlay(BaseActivity activity, int flags) {
		this.activity = activity;
		this.flags = flags;

		// The subscriber hands a CompositeDisposable to registerRxBusEvents and is bound to the
		// activity lifecycle.
		new RxBusSubscriber((RegisterEventCallback) disposable ->  registerRxBusEvents(disposable),activity.getLifecycle());
		registerServiceStateObservers(activity);
	}

	/**
	 * Sets one status line to text and redraws every other line from btStatusState. With
	 * FLAG_TRACK_NOTE_TRANSFER set, the scan and discovered lines show blank unless they are the
	 * line being set. In that mode an update of the connection line also blanks the request and
	 * response lines, though their stored texts are kept. For example, state = connection status
	 * with flags 1 leaves only the remembered service text and the new connection text visible.
	 */
	public void showOrUpdateBTStatus(@IdRes int state, String text) {

		if (btStatus == null) {
			// Inflated once with no parent, then stretched across the bottom of the content area.
			btStatus = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.bluetooth_status_overlay, null);
            TextView serviceStatusTextView = btStatus.findViewById(R.id.bt_status_service_status);
            btStatus.setTag(R.id.bt_status_service_status, serviceStatusTextView);
            TextView connectionStatusTextView = btStatus.findViewById(R.id.bt_status_connection_status);
            btStatus.setTag(R.id.bt_status_connection_status, connectionStatusTextView);
            TextView btStatusRequestTextView = btStatus.findViewById(R.id.bt_status_request);
            btStatus.setTag(R.id.bt_status_request, btStatusRequestTextView);
            TextView btStatusResponseTextView = btStatus.findViewById(R.id.bt_status_response);
            btStatus.setTag(R.id.bt_status_response, btStatusResponseTextView);
            TextView btStatusScanTextView = btStatus.findViewById(R.id.bt_status_scan_status);
            btStatus.setTag(R.id.bt_status_scan_status, btStatusScanTextView);
            TextView btStatusDeviceDiscoveredTextView = btStatus.findViewById(R.id.bt_status_device_discovered);
            btStatus.setTag(R.id.bt_status_device_discovered, btStatusDeviceDiscoveredTextView);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

			activity.addContentView(btStatus, params);
		}
        for (int i = 0; i < btStatusState.size(); ++i) {
            int key = btStatusState.keyAt(i);
            boolean resetState = (flags & FLAG_TRACK_NOTE_TRANSFER) == FLAG_TRACK_NOTE_TRANSFER &&
				(key == R.id.bt_status_scan_status || key == R.id.bt_status_device_discovered
					|| (state == R.id.bt_status_connection_status &&
						(key == R.id.bt_status_request || key == R.id.bt_status_response)));
            // Lines other than the updated one get their remembered text, or null when reset.
            if (key != state) {
                TextView tv = (TextView) btStatus.getTag(key);
                String txt = btStatusState.get(key);
                if (resetState) {
                    txt = null;
                }
                tv.setText(txt);
                continue;
            }
            TextView tv = (TextView) btStatus.getTag(state);
            tv.setText(text);
            // Remembering the text lets later calls for other lines redraw this one.
            btStatusState.put(state, text);
        }

	}

	/**
	 * Indeterminate progress shows the spinner and spacer and stretches the toast to full width;
	 * otherwise the toast wraps its text. autoHide schedules removal after HIDE_DELAY, so a finish
	 * toast leaves after 1.5 s while a progress toast stays until replaced or hidden.
	 */
	private void showOrUpdateStatus(String message, boolean indeterminateProgress, boolean autoHide) {

		TextView tv;
		View progress;
		View space;

		if (status == null) {
			status = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.note_transfer_toast, null);

			tv = status.findViewById(R.id.note_transfer_message);
			progress = status.findViewById(R.id.note_transfer_progress);
			space = status.findViewById(R.id.note_transfer_space);

			status.setTag(R.id.note_transfer_message, tv);
			status.setTag(R.id.note_transfer_progress, progress);
			status.setTag(R.id.note_transfer_space, space);

			QuickActionDrawable background = new QuickActionDrawable(activity);
			background.setIndicatorVisible(false);
			background.setColorFilter(
					ContextCompat.getColor(activity, R.color.medium_dark_gray),
					PorterDuff.Mode.SRC_ATOP);
			status.setBackground(background);
			status.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			final int margin = activity.getResources().getDimensionPixelSize(
					R.dimen.overflow_menu_side_padding) - background.getShadowInset();
			params.setMargins(margin, margin, margin, margin);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			activity.addContentView(status, params);
		}
		else {
			tv = (TextView) status.getTag(R.id.note_transfer_message);
			progress = (View) status.getTag(R.id.note_transfer_progress);
			space = (View) status.getTag(R.id.note_transfer_space);
		}

		tv.setText(message);
		progress.setVisibility(indeterminateProgress ? View.VISIBLE : View.GONE);
		space.setVisibility(indeterminateProgress ? View.VISIBLE : View.GONE);

		status.getLayoutParams().width = indeterminateProgress ?
				FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT;
		// Passing the changed params back makes the view apply the new width.
		status.setLayoutParams(status.getLayoutParams());
		if (autoHide) {
			status.postDelayed(this::hideNoteTransferMessage, HIDE_DELAY);
		}
	}

	/**
	 * Clearing the field makes the next showOrUpdateStatus inflate and add a fresh toast.
	 */
	public void hideNoteTransferMessage() {
		if (status != null) {
			((ViewGroup)status.getParent()).removeView(status);
			status = null;
		}
	}

	private boolean isTrackingNoteTransfer() {
		return (flags & FLAG_TRACK_NOTE_TRANSFER) == FLAG_TRACK_NOTE_TRANSFER;
	}

	private boolean isTrackingNoteTransferProgress() {
		return (flags & FLAG_TRACK_NOTE_TRANSFER_PROGRESS) == FLAG_TRACK_NOTE_TRANSFER_PROGRESS;
	}

	/**
	 * Failure handling ignores the tracking flags. When the preconditions LiveData holds true, a
	 * failure toast shows and auto-hides. When it holds false or no value yet, the toast is
	 * removed and the Bluetooth-disabled alert opens instead.
	 */
	private void updateFileTransferStatus(FileTransferStatusEvent fileTransferStatusEvent) {
		switch (fileTransferStatusEvent.getStatus()) {
			case IN_PROGRESS:
				showNoteTransferProgressStatus(fileTransferStatusEvent.getCurrentPage(),
						fileTransferStatusEvent.getPageCount());
				break;
			case FINISHED:
				showNoteTransferFinishStatus();
				break;
			case FAILED:
				if(SmartpadConnectivityState.INSTANCE.getAreSmartpadPreconditionsSatisfied().getValue() !=null && SmartpadConnectivityState.INSTANCE.getAreSmartpadPreconditionsSatisfied().getValue()) {
                    showOrUpdateStatus(activity.getString(R.string.note_transfer_failed_notification), false, true);
                }else {
					hideNoteTransferMessage();
                    showTransferFailedAlert();
                }
				break;
			default:
				break;
		}
	}

	private void showNoteTransferFinishStatus() {
		if (isTrackingNoteTransfer() ) {
			showOrUpdateStatus(activity.getResources()
					.getString(R.string.note_transfer_completed_notification), false, true);
		}
	}

	/**
	 * With currentPage 3 and pageCount 10, both become format arguments of the progress string.
	 * The toast shows a spinner and does not auto-hide.
	 */
	private void showNoteTransferProgressStatus(int currentPage, int pageCount) {
		String message = activity.getResources().getString(
				R.string.note_transfer_progress_notification, currentPage, pageCount);

		if (isTrackingNoteTransfer() && isTrackingNoteTransferProgress()) {
			showOrUpdateStatus(message, true, false);
		}
	}

	private void showLowBatteryDialog() {
		if (!isShowingDialog()) {
			currentDialog = CustomDialog.showAlertDialog(activity,
					R.string.low_battery_alert_title, R.string.low_battery_alert_text);
		}
	}

	/**
	 * Confirming forgets the paired device, clears the application id and marks the device
	 * disconnected. It also posts a false battery event, which the low-battery observer ignores.
	 */
	private void showForgetDeviceDialog() {
		if (isShowingDialog()) {
			return;
		}

		Dialog dialog = new CustomDialog.Builder(activity)
				.setPositiveButtonClickListener(v -> {
					Preferences.getDevicePreferences(activity).forgetPairedDevice();
					Preferences.getAppPreferences(activity).clearApplicationId();
                    SmartpadServiceState.INSTANCE.isDeviceBatteryLow().setValue( new LiveDataEvent<>(false));
                    SmartpadServiceState.INSTANCE.isDeviceConnected().setValue(false);
				})
				.setTitleText(R.string.forget_device_title)
				.setDescriptionText(R.string.forget_device_text)
				.setPositiveButtonText(R.string.forget_device_btn_text)
				.setNegativeButtonText(R.string.application_button_cancel)
				.build();

		currentDialog = dialog;
		dialog.show();
	}

	/**
	 * Not stored in currentDialog, so it opens even while another dialog is showing and does not
	 * block later ones.
	 */
	private void showSparkPairedToAnotherDeviceAlert(){
		CustomDialog.showAlertDialog(activity, R.string.device_unpaired_dialog_title,
				R.string.device_unpaired_dialog_text);
	}

	private void showTransferFailedAlert() {
		if (transferFailedDialog == null) {
			transferFailedDialog = CustomDialog.showAlertDialog(activity, R.string.bluetooth_disabled_title,
					R.string.bluetooth_disabled_msg);
		}
	}

	private boolean isShowingDialog() {
		return currentDialog != null && currentDialog.isShowing();
	}

	//--------------- Event bus and listeners  ---------------//

	private void registerRxBusEvents(CompositeDisposable disposable) {
		// File transfer
		SmartpadBus.INSTANCE.registerEventMainThread(FileTransferStatusEvent.class,
				this::updateFileTransferStatus, disposable);

		SmartpadBus.INSTANCE.registerEvent(SmartpadPairedToAnotherDevice.class,
				this::showSparkPairedToAnotherDeviceAlert, disposable);

		SmartpadBus.INSTANCE.registerEvent(SmartpadForgetDevice.class, this::showForgetDeviceDialog, disposable);

	}

	private void registerServiceStateObservers(LifecycleOwner lifecycleOwner){
		// Only an event whose unhandled content is Boolean.TRUE opens the dialog; null or false
		// content does nothing.
		SmartpadServiceState.INSTANCE.isDeviceBatteryLow().observe(lifecycleOwner, lowBattery -> {
			if (lowBattery.getContentIfNotHandled() == Boolean.TRUE) {
				showLowBatteryDialog();
			}
		});


	}


}
