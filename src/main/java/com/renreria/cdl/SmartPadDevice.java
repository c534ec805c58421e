package com.renreria.cdl;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Pair;

import com.renreria.cdl.callbacks.AlertsCallback;
import com.renreria.cdl.callbacks.EventCallback;
import com.renreria.cdl.callbacks.FileTransferCallback;
import com.renreria.cdl.callbacks.GetPropertiesCallback;
import com.renreria.cdl.callbacks.LiveModeCallback;
import com.renreria.cdl.callbacks.OnCompleteCallback;
import com.renreria.cdl.callbacks.SetPropertyCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.EventDeviceService;
import com.renreria.cdl.deviceservices.FileTransferDeviceService;
import com.renreria.cdl.deviceservices.InkDeviceService;
import com.renreria.cdl.deviceservices.LiveModeDeviceService;
import com.renreria.cdl.enums.InkDeviceAlert;
import com.renreria.cdl.enums.InkDeviceError;
import com.renreria.cdl.enums.InkDeviceEvent;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.enums.InkDeviceStatus;
import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.cdl.enums.UserAction;
import com.renreria.cdl.exceptions.DeviceIsBusyException;
import com.renreria.cdl.exceptions.InvalidOperationException;
import com.renreria.cdl.exceptions.InvalidValueTypeException;
import com.renreria.cdlcore.InkDocument;
import com.renreria.cdlcore.PenId;
import com.renreria.cdlcore.ToolType;
import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.callbacks.ConnectionCallback;
import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.HandshakeCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SmartPadEventsCallback;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.clients.DiscoveryClient;
import com.renreria.smartpad.clients.SmartPadClientFactory;
import com.renreria.smartpad.clients.ViperClient;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class SmartPadDevice implements InkDevice {

    private static final String TAG = "SmartPadDevice";
    private static final boolean DEBUG = false;
    private static final boolean SMART_PAD_LOG_ENABLED = true;

    private static final int USER_ACTION_EXPECTED = 0;              // Used when user action is requested to complete connection
    private static final int USER_ACTION_COMPLETED = 1;             // Used after user action is completed

    private static int syncFailsCount;                              // Counts the sync failures, used for limiting the sync retries

    private Context context = null;                                 // Holds the current context of the application
    private SmartPadClient client = null;                           // Holds an instance of the SmartPad SDK
    private DeviceType currentDeviceType;                           // Holds the current device type enum
    private PropertyManager propertyManager = null;                 // Used to modify properties
    private DeviceMode requestedMode = null;                        // Used for holding the needed state of the client
    private DeviceMode currentMode = null;                          // Holds the current state of the client

    private SetPropertyCallback setPropertyCallback = null;         // Used for getting callbacks after modifying properties
    private LiveModeCallback liveModeCallback = null;               // Used for getting live mode ink callbacks
    private FileTransferCallback fileTransferCallback = null;       // Used for getting complete ink data callbacks and other file transfer related callbacks
    private com.renreria.cdl.callbacks.ConnectionCallback connectionCallback = null;   // Used for communication callbacks such as connection successfully established
    private AlertsCallback alertsCallback = null;                   // Used for alert messages
    private SmartPadDataProcessor smartPadDataProcessor = null;     // Used for processing the data coming from the SmartPad SDK

    private boolean isConnected = false;                            // Holds the current state of the connection
    private boolean neededAuthorization;
    private boolean newConnectInvoked = false;                      // Holds the information if the connect method is invoked
    private ArrayList<DeviceServiceType> availableServices = new ArrayList<>();    // The device services supported by this device

    private EventCallback eventCallback = null;                     // The interface used for communication between the upper layer and the CDL
    private boolean isSubscribedForEvents = false;                  // Indicates whether the user is subscribed for events

    private UserAction requestedAction = null;                      // The currently required user action to complete connection
    private boolean directlyAuthorizeOnNextConnection = false;      // When true, the next connection authorizes directly instead of checking the authorization

    private boolean isBusy = false;                                 // Indicates whether the device is busy
    private boolean continuousFileTransfer = false;                 // Indicates whether the continuous file transfer is active
    private boolean disablingSingleFileTransfer = false;            // Indicates whether the single file transfer is being disabled

    private int currentPropertyIndex = 0;                           // Holds the currently requested property index

    private boolean hasActiveMutuallyExclusiveService = false;      // Indicates whether some of the mutually exclusive services is enabled

    private List<InkDeviceProperty> undoneGetPropertiesRequest = null;          // If the get properties method is called when the device is not connected,
                                                                                // the passed properties will be saved here until the device is connected again.
                                                                                // Then they will be applied and the result will be delivered to the callback in the getPropertiesCallback property
    private Pair<InkDeviceProperty, Object> undoneSetPropertyRequest = null;    // If the set property method is called when the device is not connected,
                                                                                // the passed property will be saved here until the device is connected again.
                                                                                // Then it will be applied and the result will be delivered to the setPropertyCallback property
    private GetPropertiesCallback getPropertiesCallback = null;     // When get properties is called, the callback is saved here in order to be called when the device is connected again
    private InkDeviceStatus status = InkDeviceStatus.IDLE;          // Current status of the device

    private OnCompleteCallback fileTransferStateSwitchCallback = null;  // When switching to/from the File Transfer state, this callback will be called after successful switch
    private OnCompleteCallback liveModeStateSwitchCallback = null;      // When switching to/from the Live Mode state, this callback will be called after successful switch
    private OnCompleteCallback deleteAllFilesCallback = null;           // When delete all files on the SmartPad is called, this callback will be called after the operation successful or failure

    private boolean isDisposed = false;     // Indicates whether the instance is disposed

    private FileTransferDeviceService fileTransferDeviceService = new FileTransferDeviceService() {
        private boolean enabled = false;
        private Matrix transformationMatrix = new Matrix();

        @Override
        public void setCallbackHandler(Handler callbackHandler) {
            syncCallbackHandler = callbackHandler;
            if (client != null) {
                client.setSyncCallback(smartPadSyncCallback, callbackHandler);
            }
        }

        @Override
        public void enable(boolean continuousDataSync, FileTransferCallback fileTransferCallback, OnCompleteCallback onCompleteCallback) throws InvalidOperationException {
            Objects.requireNonNull(fileTransferCallback, "FileTransferCallback cannot be null.");

            // Rejected if the device is already in, or already heading to, file transfer. File
            // transfer and live mode share the mutually exclusive flag, so only one of them can be
            // enabled at a time.
            if (currentMode == DeviceMode.FILETRANSFER || requestedMode == DeviceMode.FILETRANSFER) {
                throw new InvalidOperationException("Device is currently in File Transfer Mode.");
            } else if (hasActiveMutuallyExclusiveService) {
                throw new InvalidOperationException("Another mutually exclusive service is already enabled.");
            }

            enabled = true;
            hasActiveMutuallyExclusiveService = true;
            continuousFileTransfer = continuousDataSync;
            fileTransferStateSwitchCallback = onCompleteCallback;

            SmartPadDevice.this.fileTransferCallback = fileTransferCallback;
            requestedMode = DeviceMode.FILETRANSFER;
            // When not connected, only the requested mode is recorded. The callback completes at
            // once, and the real switch is made by checkForModeChange after the next authorized
            // connection.
            if (isConnected) {
                client.switchStateToFileTransfer();
            } else {
                complete();
            }
        }

        @Override
        public void disable(OnCompleteCallback onCompleteCallback) throws InvalidOperationException {
            if (currentMode != DeviceMode.FILETRANSFER && requestedMode != DeviceMode.FILETRANSFER) {
                throw new InvalidOperationException("Device is currently not in File Transfer Mode.");
            }
            enabled = false;
            hasActiveMutuallyExclusiveService = false;
            fileTransferStateSwitchCallback = onCompleteCallback;
            requestedMode = DeviceMode.READY;
            if (isConnected) {
                // These device types get no switch command. The mode is set to READY locally and
                // completed at once.
                if (currentDeviceType == DeviceType.DISCOVERY || currentDeviceType == DeviceType.MONT_BLANC) {
                    currentMode = DeviceMode.READY;
                    complete();
                } else {
                    client.switchStateToReady();
                }
            } else {
                currentMode = DeviceMode.READY;
                complete();
            }
        }

        private void complete() {
            completeDeviceService(fileTransferStateSwitchCallback);
            fileTransferStateSwitchCallback = null;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public Matrix getTransformationMatrix() {
            return transformationMatrix;
        }

        // The processor is shared by both services, so the matrix set last applies to file
        // transfer and live mode alike. The processor exists only after the first connection
        // finished its clock write.
        @Override
        public void setTransformationMatrix(Matrix transformationMatrix) {
            this.transformationMatrix = transformationMatrix;
            smartPadDataProcessor.setTransformationMatrix(this.transformationMatrix);
        }
    };
    private LiveModeDeviceService liveModeDeviceService = new LiveModeDeviceService() {
        private boolean enabled = false;
        private Matrix transformationMatrix = new Matrix();

        @Override
        public void setCallbackHandler(Handler callbackHandler) {
            realTimeCallbackHandler = callbackHandler;
            if (client != null) {
                client.setRealTimeCallback(smartPadRealTimeCallback, callbackHandler);
            }
        }

        @Override
        public void enable(LiveModeCallback liveModeCallback, OnCompleteCallback onCompleteCallback) throws InvalidOperationException {
            Objects.requireNonNull(liveModeCallback, "LiveModeCallback cannot be null.");
            if (currentMode == DeviceMode.REALTIME || requestedMode == DeviceMode.REALTIME) {
                throw new InvalidOperationException("Device is currently in Live Mode.");
            } else if (hasActiveMutuallyExclusiveService) {
                throw new InvalidOperationException("Another mutually exclusive service is already enabled.");
            }
            enabled = true;
            hasActiveMutuallyExclusiveService = true;
            // Requires that connect was called, since hover is enabled on the client even when not
            // connected.
            client.enableHover(true);
            liveModeStateSwitchCallback = onCompleteCallback;
            SmartPadDevice.this.liveModeCallback = liveModeCallback;
            requestedMode = DeviceMode.REALTIME;
            if (isConnected) {
                client.switchStateToRealTime();
            } else {
                // When not connected, the user is asked to tap the button. The same action is
                // reported completed from onModeSwitched once realtime mode is entered.
                requestedAction = UserAction.TAP_BUTTON_TO_RESTORE_CONNECTION;
                complete();
                sendUserAction(USER_ACTION_EXPECTED, requestedAction, false);
            }
        }

        @Override
        public void disable(OnCompleteCallback onCompleteCallback) throws InvalidOperationException {
            if (currentMode != DeviceMode.REALTIME && requestedMode != DeviceMode.REALTIME) {
                throw new InvalidOperationException("Device is currently not in Live Mode.");
            }
            enabled = false;
            hasActiveMutuallyExclusiveService = false;
            liveModeStateSwitchCallback = onCompleteCallback;
            requestedMode = DeviceMode.READY;
            if (isConnected) {
                // These device types get no switch command; the service completes directly.
                if (currentDeviceType == DeviceType.DISCOVERY || currentDeviceType == DeviceType.MONT_BLANC) {
                    complete();
                } else {
                    client.switchStateToReady();
                }
            } else {
                currentMode = DeviceMode.READY;
                complete();
            }
        }

        void complete() {
            completeDeviceService(liveModeStateSwitchCallback);
            liveModeStateSwitchCallback = null;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public Matrix getTransformationMatrix() {
            return transformationMatrix;
        }

        @Override
        public void setTransformationMatrix(Matrix transformationMatrix) {
            this.transformationMatrix = transformationMatrix;
            smartPadDataProcessor.setTransformationMatrix(this.transformationMatrix);
        }
    };
    private EventDeviceService eventDeviceService = new EventDeviceService() {
        @Override
        public void subscribe(EventCallback callback) {
            isSubscribedForEvents = true;
            eventCallback = callback;
        }

        @Override
        public void unsubscribe() {
            isSubscribedForEvents = false;
            eventCallback = null;
        }
    };

    /**
     * Constructor for the class.
     *
     * @param context Current context
     * @param inkDeviceInfo Encapsulates information about the device
     */
    public SmartPadDevice(Context context, InkDeviceInfo inkDeviceInfo) {
        Objects.requireNonNull(context, "Context cannot be null.");
        Objects.requireNonNull(inkDeviceInfo, "InkDeviceInfo cannot be null.");

        this.context = context;

        // PHU_111 offers no file transfer and BAMBOO_SPARK no live mode. Events are always
        // offered.
        if (inkDeviceInfo.getDeviceType() != InkDeviceType.PHU_111) {
            availableServices.add(DeviceServiceType.FILE_TRANSFER_DEVICE_SERVICE);
        }
        if (inkDeviceInfo.getDeviceType() != InkDeviceType.BAMBOO_SPARK) {
            availableServices.add(DeviceServiceType.LIVE_MODE_DEVICE_SERVICE);
        }
        availableServices.add(DeviceServiceType.EVENT_DEVICE_SERVICE);
    }

    /**
     * Connects to a smart device using an InkDeviceInfo instance.
     *
     * @param inkDeviceInfo Encapsulates information about the device
     * @param appId A 6-byte array used for identification of the application
     * @param connectionCallback The callback interface used for communication with the upper layer
     */
    @Override
    public void connect(InkDeviceInfo inkDeviceInfo, byte[] appId, com.renreria.cdl.callbacks.ConnectionCallback connectionCallback) {
        boolean directlyAuthorize;
        // A device info created less than 30 seconds ago skips the stored-authorization check and
        // authorizes directly. For example, with a creation time of 100000 and a current time of
        // 125000, 130000 > 125000, so the flag is true. At 131000 it is false.
        if (inkDeviceInfo.getCreationTime() + 30000L > System.currentTimeMillis()) {
            directlyAuthorize = true;
        } else {
            directlyAuthorize = false;
        }
        this.connect(inkDeviceInfo, appId, directlyAuthorize, connectionCallback);
    }

    /**
     * Connects to a smart device using an InkDeviceInfo instance.
     *
     * @param inkDeviceInfo Encapsulates information about the device
     * @param appId A 6-byte array used for identification of the application
     * @param directlyAuthorize flag which determines whether to authorize directly on the next connection
     * @param connectionCallback The callback interface used for communication with the upper layer, like connection established, connection failed, etc.
     */
    @Override
    public void connect(InkDeviceInfo inkDeviceInfo, byte[] appId, boolean directlyAuthorize, com.renreria.cdl.callbacks.ConnectionCallback connectionCallback) {
        if (inkDeviceInfo == null || inkDeviceInfo.getAddress() == null || inkDeviceInfo.getAddress().isEmpty()) {
            throw new IllegalArgumentException("Passed invalid InkDeviceInfo.");
        }
        if (appId == null || appId.length != 6) {
            throw new IllegalArgumentException("App ID is invalid.");
        }
        // A false value never clears a flag left pending by an earlier call. The flag is consumed
        // only by the next onConnected.
        if (directlyAuthorize) {
            directlyAuthorizeOnNextConnection = true;
        }
        newConnectInvoked = true;

        this.connectionCallback = connectionCallback;

        // The old client's callbacks are detached before it is stopped. Otherwise late events from
        // it would change the state that belongs to the new client.
        if (client != null) {
            client.setConnectionCallback(null);
            client.setHandshakeCallback(null);
            client.setGetDeviceInfoCallback(null);
            client.setRealTimeCallback(null);
            client.setSetDeviceInfoCallback(null);
            client.setSyncCallback(null);
            client.setSmartPadEventsCallback(null);
            client.stop();
        }

        currentDeviceType = convertInkDeviceTypeToDeviceType(inkDeviceInfo.getDeviceType());
        // A fresh client is built for every connect call. The stored handlers are passed to it, so
        // handlers set through setCallbackHandler survive reconnects.
        client = SmartPadClientFactory.createClient(context, currentDeviceType, appId);
        client.setConnectionCallback(smartPadConnectionCallback);
        client.setHandshakeCallback(handshakeCallback);
        client.setGetDeviceInfoCallback(getSmartPadInfoCallback);
        client.setRealTimeCallback(smartPadRealTimeCallback, realTimeCallbackHandler);
        client.setSetDeviceInfoCallback(setSmartPadInfoCallback);
        client.setSyncCallback(smartPadSyncCallback, syncCallbackHandler);
        client.setSmartPadEventsCallback(smartPadEventsCallback);

        client.setAutoConnect(true);
        client.setAutoConnectDelay(0);

        // Both modes start at READY, so checkForModeChange issues a switch only once a service has
        // requested one.
        requestedMode = DeviceMode.READY;
        currentMode = DeviceMode.READY;

        client.connect(inkDeviceInfo.getAddress());

        // This manager is the one that setProperty uses. It is created per connect call, so it
        // always wraps the current client.
        propertyManager = new PropertyManager(client, new PropertyManager.Callback() {
            @Override
            public void onPropertyValueReceived(InkDeviceProperty property, Object value) {
                // Re-attaches this device's info callback to the client after each received value,
                // so later info replies reach getSmartPadInfoCallback.
                client.setGetDeviceInfoCallback(getSmartPadInfoCallback);
            }

            @Override
            public void onPropertySet(InkDeviceProperty property) {
                // A successful set releases the busy lock and drops any stored pending set
                // request.
                isBusy = false;
                undoneSetPropertyRequest = null;
                client.setSetDeviceInfoCallback(setSmartPadInfoCallback);
                setPropertyCallback.onPropertySet(property);
            }

            @Override
            public void onError(InkDeviceError inkDeviceError) {
                isBusy = false;
                setPropertyCallback.onError(inkDeviceError);
            }
        });
    }

    /**
     * Returns the status of the device.
     */
    @Override
    public InkDeviceStatus getStatus() {
        return status;
    }

    /**
     * Returns the list with the supported device services from the device - e.g. File Transfer Device Service, Event Device Service, Live Mode Device Service, etc.
     */
    @Override
    public ArrayList<DeviceServiceType> getAvailableDeviceServices() {
        return availableServices;
    }

    /**
     * Returns a service by its type. Examples - Event Device Service, File Transfer Device Service, etc.
     *
     * @param serviceType Type of the needed service
     */
    @Override
    public InkDeviceService getDeviceService(DeviceServiceType serviceType) {
        // Returns the service whether or not it is listed in availableServices.
        InkDeviceService service = null;
        switch (serviceType) {
            case FILE_TRANSFER_DEVICE_SERVICE:
                service = fileTransferDeviceService;
                break;
            case LIVE_MODE_DEVICE_SERVICE:
                service = liveModeDeviceService;
                break;
            case EVENT_DEVICE_SERVICE:
                service = eventDeviceService;
                break;
        }
        return service;
    }

    /**
     * Gets multiple properties from the device.
     *
     * @param properties The list of properties that should be retrieved
     * @param callback Used to receive the complete result when it becomes ready
     */
    @Override
    public void getProperties(final List<InkDeviceProperty> properties, final GetPropertiesCallback callback) throws DeviceIsBusyException {
        // Only one get or set operation may run at a time. isBusy is released when the last
        // property is answered.
        if (isBusy) {
            throw new DeviceIsBusyException("Operation cannot be executed because the device is busy.");
        }
        if (!isConnected) {
            // When not connected, only the latest request is kept, and an earlier stored request
            // and callback are replaced. The request is replayed by onConnectedAndAuthorized.
            undoneGetPropertiesRequest = properties;
            getPropertiesCallback = callback;
            requestedAction = UserAction.TAP_BUTTON_TO_RESTORE_CONNECTION;
            sendUserAction(USER_ACTION_EXPECTED, requestedAction, false);
        } else {
            isBusy = true;
            // Results are ordered by the natural order of InkDeviceProperty, not by request order.
            // A property that fails is missing from the map.
            final TreeMap<InkDeviceProperty, Object> result = new TreeMap<>();
            // Properties are fetched one at a time. The index advances on every value or error,
            // and the list must be non-empty.
            currentPropertyIndex = 0;

            // A separate manager is used so that its callback does not replace the one owned by
            // setProperty.
            final PropertyManager propertyManager = new PropertyManager(client);
            propertyManager.setCallback(new PropertyManager.Callback() {
                @Override
                public void onPropertyValueReceived(InkDeviceProperty property, Object value) {
                    result.put(property, value);
                    currentPropertyIndex++;
                    if (currentPropertyIndex < properties.size()) {
                        propertyManager.getProperty(properties.get(currentPropertyIndex));
                    } else {
                        isBusy = false;
                        undoneGetPropertiesRequest = null;
                        callback.onPropertiesRetrieved(result);
                    }
                }

                @Override
                public void onPropertySet(InkDeviceProperty property) {
                }

                @Override
                public void onError(InkDeviceError inkDeviceError) {
                    currentPropertyIndex++;
                    if (currentPropertyIndex < properties.size()) {
                        // Request the next property after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                propertyManager.getProperty(properties.get(currentPropertyIndex));
                            }
                        }, 20);
                    } else {
                        isBusy = false;
                        undoneGetPropertiesRequest = null;
                        callback.onPropertiesRetrieved(result);
                    }
                }
            });
            // Starts the chain. Each received value or error requests the next property until all
            // have been answered.
            propertyManager.getProperty(properties.get(currentPropertyIndex));
        }
    }

    /**
     * Sets a property to a specific value.
     *
     * @param property The property that is to be set
     * @param value The value that the property will be set to
     * @param setPropertyCallback Used to get a callback that the property is successfully set
     * @throws UnsupportedEncodingException If value type is not supported.
     * @throws InvalidValueTypeException If value type does not correspond to the property type.
     * @throws DeviceIsBusyException If another operation is being executed at the moment.
     */
    @Override
    public void setProperty(InkDeviceProperty property, Object value, SetPropertyCallback setPropertyCallback) throws UnsupportedEncodingException, InvalidValueTypeException, DeviceIsBusyException {
        if (isBusy) {
            throw new DeviceIsBusyException("Operation cannot be executed because the device is busy.");
        }
        if (!isConnected) {
            // Only one pending set is kept; a later call overwrites it along with its callback.
            undoneSetPropertyRequest = new Pair<>(property, value);
            this.setPropertyCallback = setPropertyCallback;

            requestedAction = UserAction.TAP_BUTTON_TO_RESTORE_CONNECTION;
            sendUserAction(USER_ACTION_EXPECTED, requestedAction, false);
        } else {
            isBusy = true;
            this.setPropertyCallback = setPropertyCallback;
            propertyManager.setProperty(property, value);
        }
    }

    /**
     * Subscribes to get callback information about exceptional situations, such as the device being used by another application.
     * @param alertsCallback Used to get the information about the exceptional situations
     */
    @Override
    public void subscribe(AlertsCallback alertsCallback) {
        this.alertsCallback = alertsCallback;
    }

    @Override
    public void subscribe(AlertsCallback alertsCallback, boolean subscribe) {
        this.alertsCallback = subscribe ? alertsCallback : null;
    }

    /**
     * Disposes the InkDevice object.
     */
    @Override
    public void dispose() {
        // A second dispose throws.
        if (isDisposed) {
            throw new RuntimeException("InkDevice is already disposed");
        }
        isDisposed = true;

        eventDeviceService.unsubscribe();

        setPropertyCallback = null;
        liveModeCallback = null;
        fileTransferCallback = null;
        connectionCallback = null;
        alertsCallback = null;
        smartPadDataProcessor = null;
        eventCallback = null;
        requestedAction = null;
        getPropertiesCallback = null;
        fileTransferStateSwitchCallback = null;
        liveModeStateSwitchCallback = null;

        if (client != null) {
            client.stop();
        }
    }

    /**
     * Performs delete all command to the device.
     *
     * @param deleteAllFilesCallback The callback interface used for returning the result of the operation.
     */
    @Override
    public boolean deleteAllFiles(OnCompleteCallback deleteAllFilesCallback) {
        // The result arrives through onAllFilesDeleted, or as false through any error reported to
        // setSmartPadInfoCallback.
        this.deleteAllFilesCallback = deleteAllFilesCallback;
        return client.deleteAllFiles();
    }

    /**
     * Returns whether the instance is disposed.
     *
     * @return "true" when disposed, "false" when not.
     */
    @Override
    public boolean isDisposed() {
        return isDisposed;
    }

    /**
     * Sets the status of the device and send the new status to the CDL client.
     *
     * @param status status of the device
     */
    private void setStatus(InkDeviceStatus status) {
        this.status = status;
        sendEvent(InkDeviceEvent.STATUS_CHANGED, status);
    }

    /**
     * Converts InkDeviceType to DeviceType.
     *
     * @param deviceType SmartPad device type
     * @return converted DeviceType
     */
    private DeviceType convertInkDeviceTypeToDeviceType(InkDeviceType deviceType) {
        switch (deviceType) {
            case MB_AUGMENTED_PAPER:
                return DeviceType.MONT_BLANC;
            case MB_AUGMENTED_PAPER_PLUS:
                return DeviceType.MONT_BLANC_COLUMBIA;
            case BAMBOO_SPARK:
                return DeviceType.DISCOVERY;
            case BAMBOO_SLATE:
                return DeviceType.COLUMBIA_CONSUMER;
            case SKETCHPAD_PRO:
                return DeviceType.COLUMBIA_CREATIVE;
            case INTUOS_PRO:
                return DeviceType.VIPER;
            case PHU_111:
                return DeviceType.BARBERA;
            default:
                return DeviceType.COLUMBIA_CONSUMER;
        }
    }

    /**
     * Send event to the user through the CDL with appropriate type and parameter.
     *
     * @param type event type
     * @param parameter event parameter
     */
    private void sendEvent(InkDeviceEvent type, Object parameter) {
        if (isSubscribedForEvents && eventCallback != null) {
            eventCallback.onEvent(type, parameter);
        }
    }

    /**
     * Send user action to the user through the CDL with the specified phase, actionType and actionStatus.
     *
     * @param phase int flag which determines the phase of the user actions, it can store two values:
     *      - 0: expected action
     *      - 1: completed action
     * @param action action type
     * @param isSuccessfulCompleted flag which notifies if the user has performed the action successfully
     */
    private void sendUserAction(int phase, UserAction action, boolean isSuccessfulCompleted) {
        if (isSubscribedForEvents && eventCallback != null) {
            switch (phase) {
                case USER_ACTION_EXPECTED:
                    eventCallback.onUserActionExpected(action);
                    break;
                case USER_ACTION_COMPLETED:
                    eventCallback.onUserActionCompleted(action, isSuccessfulCompleted);
                    break;
            }
        }
    }

    /**
     * Completes execution of a device service and disconnects if possible and needed.
     *
     * @param callback The callback interface used for returning the result of the operation.
     */
    private void completeDeviceService(OnCompleteCallback callback) {
        if (callback != null) {
            callback.onComplete(true);
        }
        disconnectIfNoTasks();
    }

    /**
     * Disconnects if there are no ongoing operations.
     */
    private void disconnectIfNoTasks() {
        // Holds the connection only while an operation runs or a service is enabled. Otherwise the
        // link is dropped after every task.
        if (!isBusy && (!fileTransferDeviceService.isEnabled()) && (!liveModeDeviceService.isEnabled())) {
            client.disconnect();
        }
    }

    /**
     * Called when the device is successfully connected and authorized.
     * Checks whether the device is newly connected or it just reconnects.
     * In first case the new connection operations are performed.
     * In both cases the undone operations (set property, get properties, mode switch) are restored.
     */
    private void onConnectedAndAuthorized() {
        isConnected = true;
        currentMode = DeviceMode.READY;

        if (newConnectInvoked) {
            processNewConnection();
        } else {
            setStatus(InkDeviceStatus.CONNECTED);
        }

        // Pending work is replayed strictly one step after another: get properties, then set
        // property, then mode switch, then the idle check. Each step runs from the previous step's
        // completion because getProperties and setProperty both hold isBusy. Starting them
        // together would make the later one throw DeviceIsBusyException.
        checkForUndoneGetPropertyRequest(new OnCompleteCallback() {
            @Override
            public void onComplete(Boolean result) {
                checkForUndoneSetPropertyRequest(new OnCompleteCallback() {
                    @Override
                    public void onComplete(Boolean result) {
                        checkForModeChange();
                        disconnectIfNoTasks();
                    }
                });
            }
        });
    }

    /**
     * Does some required operations when new device is connected.
     */
    private void processNewConnection() {
        // Writing the device clock is the first step of a new connection. Only when that write
        // succeeds are the data processor created, CONNECTED reported and onConnected delivered.
        // Errors are ignored, so newConnectInvoked stays true and the next authorized connection
        // tries again. While this write holds isBusy, replayed pending requests hit
        // DeviceIsBusyException and stay stored.
        try {
            setProperty(InkDeviceProperty.DATE_TIME, System.currentTimeMillis(), new SetPropertyCallback() {
                @Override
                public void onPropertySet(InkDeviceProperty propertyCode) {
                    smartPadDataProcessor = new SmartPadDataProcessor(currentDeviceType);
                    newConnectInvoked = false;
                    setStatus(InkDeviceStatus.CONNECTED);
                    connectionCallback.onConnected();
                    disconnectIfNoTasks();
                }

                @Override
                public void onError(InkDeviceError inkDeviceError) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Checks for requested and current mode change and switches the state if needed.
     */
    private void checkForModeChange() {
        // Only REALTIME and FILETRANSFER issue a command here. A pending READY request is not
        // sent.
        if (requestedMode != currentMode) {
            switch (requestedMode) {
                case REALTIME:
                    client.switchStateToRealTime();
                    break;
                case FILETRANSFER:
                    client.switchStateToFileTransfer();
                    break;
            }
        }
    }

    /**
     * Get the property after the device is reconnected.
     *
     * @param onCompleteCallback The callback interface used for returning the result of the operation.
     */
    private void checkForUndoneGetPropertyRequest(OnCompleteCallback onCompleteCallback) {
        if (undoneGetPropertiesRequest != null) {
            try {
                getProperties(undoneGetPropertiesRequest, new GetPropertiesCallback() {
                    @Override
                    public void onPropertiesRetrieved(TreeMap<InkDeviceProperty, Object> properties) {
                        // The chain is released before the results are forwarded to the stored
                        // callback.
                        onCompleteCallback.onComplete(true);
                        getPropertiesCallback.onPropertiesRetrieved(properties);
                    }
                });
            } catch (DeviceIsBusyException e) {
                onCompleteCallback.onComplete(true);
            }

            // The restore action is reported completed when the pending request is issued, not
            // when its result arrives.
            if (requestedAction == UserAction.TAP_BUTTON_TO_RESTORE_CONNECTION) {
                sendUserAction(USER_ACTION_COMPLETED, requestedAction, true);
            }
        } else {
            onCompleteCallback.onComplete(true);
        }
    }

    /**
     * Set the property after the device is reconnected.
     *
     * @param onCompleteCallback The callback interface used for returning the result of the operation.
     */
    private void checkForUndoneSetPropertyRequest(OnCompleteCallback onCompleteCallback) {
        if (undoneSetPropertyRequest != null) {
            try {
                setProperty(undoneSetPropertyRequest.first, undoneSetPropertyRequest.second, new SetPropertyCallback() {
                    @Override
                    public void onPropertySet(InkDeviceProperty propertyCode) {
                        onCompleteCallback.onComplete(true);
                        setPropertyCallback.onPropertySet(propertyCode);
                    }

                    @Override
                    public void onError(InkDeviceError inkDeviceError) {
                        onCompleteCallback.onComplete(true);
                        setPropertyCallback.onError(inkDeviceError);
                    }
                });
            } catch (UnsupportedEncodingException e) {
                // UnsupportedEncodingException is reported as UNSUPPORTED_PROPERTY, and
                // InvalidValueTypeException as READ_ONLY_PROPERTY. When busy, nothing is reported
                // and the request stays stored.
                onCompleteCallback.onComplete(true);
                setPropertyCallback.onError(InkDeviceError.UNSUPPORTED_PROPERTY);
            } catch (InvalidValueTypeException e) {
                onCompleteCallback.onComplete(true);
                setPropertyCallback.onError(InkDeviceError.READ_ONLY_PROPERTY);
            } catch (DeviceIsBusyException e) {
                onCompleteCallback.onComplete(true);
            }

            if (requestedAction == UserAction.TAP_BUTTON_TO_RESTORE_CONNECTION) {
                sendUserAction(USER_ACTION_COMPLETED, requestedAction, true);
            }
        } else {
            onCompleteCallback.onComplete(true);
        }
    }

    private ConnectionCallback smartPadConnectionCallback = new ConnectionCallback() {
        @Override
        public void onConnected() {
            // Clears any back-off delay set by the handshake errors once a link exists again.
            client.setAutoConnectDelay(0);
            // Authorizing mechanism
            if (requestedAction == UserAction.HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE) {
                sendUserAction(USER_ACTION_COMPLETED, requestedAction, true);

                client.authorize();
                requestedAction = UserAction.TAP_BUTTON_TO_CONFIRM_CONNECTION;
                sendUserAction(USER_ACTION_EXPECTED, requestedAction, false);
            } else if (directlyAuthorizeOnNextConnection) {
                directlyAuthorizeOnNextConnection = false;
                client.authorize();
                requestedAction = UserAction.TAP_BUTTON_TO_CONFIRM_CONNECTION;
                sendUserAction(USER_ACTION_EXPECTED, requestedAction, false);
            } else {
                client.checkAuthorization();
            }
        }

        @Override
        public void onConnecting() {
            setStatus(InkDeviceStatus.RECONNECTING);
        }

        @Override
        public void onDisconnected() {
            // A disconnect during sync is reported as a failed transfer.
            if (getStatus() == InkDeviceStatus.SYNCING) {
                fileTransferCallback.onFileTransferFailed();
            }
            isConnected = false;
            setStatus(InkDeviceStatus.DISCONNECTED);
            // If live mode was lost without being turned off, the user is asked to tap to restore
            // it. currentMode falls back to READY, so the switch is issued again after
            // reconnecting.
            if (currentMode == DeviceMode.REALTIME && requestedMode != DeviceMode.READY) {
                requestedAction = UserAction.TAP_BUTTON_TO_RESTORE_CONNECTION;
                sendUserAction(USER_ACTION_EXPECTED, requestedAction, false);
            }
            currentMode = DeviceMode.READY;
        }

        @Override
        public void onConnectionFailed() {
        }
    };

    private HandshakeCallback handshakeCallback = new HandshakeCallback() {
        @Override
        public void onAuthorizationSuccess() {
            onConnectedAndAuthorized();
        }

        @Override
        public void onUserConfirmationSuccess() {
            sendUserAction(USER_ACTION_COMPLETED, UserAction.TAP_BUTTON_TO_CONFIRM_CONNECTION, true);
            onConnectedAndAuthorized();
        }

        @Override
        public void onError(SmartPadError smartPadError) {
            // The device is already waiting for confirmation, so authorization starts straight
            // away and a tap is requested.
            if (smartPadError == SmartPadError.ERROR_DEVICE_NOT_RECOGNIZED_AND_IN_USER_CONFIRMATION) {
                if (requestedAction == UserAction.HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE) {
                    sendUserAction(USER_ACTION_COMPLETED, requestedAction, true);
                    requestedAction = null;
                }

                client.authorize();
                sendUserAction(USER_ACTION_EXPECTED, UserAction.TAP_BUTTON_TO_CONFIRM_CONNECTION, false);
            } else if (smartPadError == SmartPadError.ERROR_INVALID_STATE) {
                // The guard keeps the hold prompt from repeating on every retry. After
                // disconnecting, onConnected sees the hold action and authorizes on the next link.
                if (requestedAction != UserAction.HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE) {
                    requestedAction = UserAction.HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE;
                    sendUserAction(USER_ACTION_EXPECTED, requestedAction, false);
                }

                client.disconnect();
            } else if (smartPadError == SmartPadError.ERROR_DEVICE_IN_USER_CONFIRMATION) {
                // Runs only with an alerts subscriber. The link is forced down and reconnection
                // waits longer, 61000 for Viper and Discovery clients and 31000 for the others.
                if (alertsCallback != null) {
                    alertsCallback.onAlert(InkDeviceAlert.DEVICE_TRYING_TO_CONNECT_TO_ANOTHER_APPLICATION);

                    client.forceDisconnect(true);
                    if (client instanceof ViperClient || client instanceof DiscoveryClient) {
                        client.setAutoConnectDelay(61000);
                    } else {
                        client.setAutoConnectDelay(31000);
                    }
                }
            } else if (smartPadError == SmartPadError.ERROR_CENTRAL_IS_NOT_RECOGNIZED || smartPadError == SmartPadError.ERROR_NOT_AUTH_FOR_DATA_SESSION) {
                // Retries after 6000 and asks the user to hold the button. The hold path in
                // onConnected then authorizes.
                client.setAutoConnectDelay(6000);

                if (requestedAction != UserAction.HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE) {
                    requestedAction = UserAction.HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE;
                    sendUserAction(USER_ACTION_EXPECTED, requestedAction, false);
                }

                client.disconnect();
            } else if (smartPadError == SmartPadError.ERROR_USER_CONFIRMATION_TIMEOUT) {
                sendEvent(InkDeviceEvent.CONNECTION_CONFIRMATION_TIMEOUT, true);
            }
        }
    };

    // When true, syncing is restarted after a file is deleted
    private boolean continueSyncingAfterDelete = false;

    /**
     * Used to deal with SmartPad sync callbacks.
     */
    private SmartPadSyncCallback smartPadSyncCallback = new SmartPadSyncCallback() {
        @Override
        public void onSyncStarted(int syncFilesCount) {
            smartPadDataProcessor.notifyNewDocument();
            fileTransferCallback.onFileTransferStarted(syncFilesCount);
            setStatus(InkDeviceStatus.SYNCING);
        }

        @Override
        public void onSyncInterrupted(SmartPadError error) {
            // Up to three retries, each 50 after an interruption. The fourth consecutive
            // interruption resets the count and disconnects.
            setStatus(InkDeviceStatus.IDLE);
            // Retry the sync a few times, then give up and disconnect
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count is static, so it is shared by every SmartPadDevice instance. A
                    // transferred file or a completed sync resets it to 0.
                    if (syncFailsCount < 3) {
                        syncFailsCount++;
                        client.sync(true);
                    } else {
                        syncFailsCount = 0;
                        client.disconnect();
                    }
                }
            }, 50);
        }

        @Override
        public void onSyncComplete() {
            syncFailsCount = 0;
            setStatus(InkDeviceStatus.IDLE);
            // Single transfer turns file transfer off again, and completion is reported only after
            // the switch back to READY. Continuous transfer stays enabled and only drops the link.
            if (!continuousFileTransfer) {
                try {
                    disablingSingleFileTransfer = true;
                    fileTransferDeviceService.disable(new OnCompleteCallback() {
                        @Override
                        public void onComplete(Boolean result) {
                            fileTransferCallback.onFileTransferComplete();
                            disconnectIfNoTasks();
                        }
                    });
                } catch (InvalidOperationException e) {
                }
            } else {
                fileTransferCallback.onFileTransferComplete();
                client.disconnect();
            }
        }

        @Override
        public void onError(SmartPadError error) {
        }

        @Override
        public void onPathDescriptor(long v, PenType penType, byte[] penIdBytes, boolean isNewLayer) {
            if (isNewLayer) {
                smartPadDataProcessor.notifyNewLayerCreated();
            }
            ToolType toolType = ToolType.UNKNOWN;
            if (penType == PenType.BALL_PEN) {
                toolType = ToolType.BALL_PEN;
            } else if (penType == PenType.GEL_PEN) {
                toolType = ToolType.GEL_PEN;
            }
            smartPadDataProcessor.setToolType(toolType, penIdBytes != null ? new PenId(penIdBytes) : null);
        }

        @Override
        public void onPathPoint(int xPos, int yPos, int pressure, PathPointPhase phase, long valuesChangeMask) {
            smartPadDataProcessor.addPoint(xPos, yPos, pressure, phase, valuesChangeMask);
        }

        @Override
        public boolean onFileTransferred(int fileIndex, int numberOfTotalFiles, int dataSize, long creationDate) {
            syncFailsCount = 0;
            smartPadDataProcessor.setDocumentCreationDate(creationDate);
            // The finished document is taken before notifyNewDocument starts a fresh one. The
            // returned flag tells the client whether to delete the file on the device.
            InkDocument inkDocument = smartPadDataProcessor.getDocument();
            smartPadDataProcessor.notifyNewDocument();
            return fileTransferCallback.onFileTransferred(inkDocument, fileIndex, numberOfTotalFiles);
        }

        @Override
        public boolean onCRCFailed() {
            return true;
        }

        @Override
        public void onInvalidFileReceived(int fileIndex, int numberOfTotalFiles) {
            fileTransferCallback.onFileTransferFailed();
        }

        @Override
        public void onFileDeleted() {
            if (continueSyncingAfterDelete) {
                continueSyncingAfterDelete = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        client.sync(true);
                    }
                }, 50);
            }
        }
    };

    /**
     * Used to deal with SmartPad realTime callbacks.
     */
    private SmartPadRealTimeCallback smartPadRealTimeCallback = new SmartPadRealTimeCallback() {
        @Override
        public void onPathDescriptor(long stroke, PenType penType, byte[] penIdBytes) {
            ToolType toolType = ToolType.UNKNOWN;
            if (penType == PenType.BALL_PEN) {
                toolType = ToolType.BALL_PEN;
            } else if (penType == PenType.GEL_PEN) {
                toolType = ToolType.GEL_PEN;
            }
            smartPadDataProcessor.setToolType(toolType, penIdBytes != null ? new PenId(penIdBytes) : null);
        }

        @Override
        public void onPathPoint(int xPos, int yPos, int pressure, PathPointPhase phase, long valuesChangeMask) {
            // Hover points are not added to the stroke path; they only move the hover position.
            if (phase != PathPointPhase.HOVER) {
                smartPadDataProcessor.addPoint(xPos, yPos, pressure, phase, valuesChangeMask);
            }
            switch (phase) {
                case BEGIN:
                    liveModeCallback.onStrokeStart(smartPadDataProcessor.getCurrentPath());
                    break;
                case MOVE:
                    liveModeCallback.onStrokeMove(smartPadDataProcessor.getCurrentPath());
                    break;
                case END:
                    liveModeCallback.onStrokeEnd(smartPadDataProcessor.getCurrentPath(), smartPadDataProcessor.getCurrentStroke());
                    // Falls through: the hover position is reported after the stroke end as well.
                case HOVER:
                    // The hover position is mapped through the live mode matrix and truncated to
                    // int. For example, a 0.5 scale maps (1000, 601) to (500, 300).
                    float[] cache = new float[2];
                    cache[0] = xPos;
                    cache[1] = yPos;
                    liveModeDeviceService.getTransformationMatrix().mapPoints(cache);
                    liveModeCallback.onHover((int) cache[0], (int) cache[1]);
                    break;
            }
        }

        @Override
        public void onNewLayerCreated() {
            liveModeCallback.onNewLayerCreated();
        }

        @Override
        public void onError(SmartPadError error) {
        }
    };

    /**
     * Used to deal with SmartPad getSmartPadInfo callbacks.
     */
    private GetSmartPadInfoCallback getSmartPadInfoCallback = new GetSmartPadInfoCallback() {
        @Override
        public void onError(SmartPadError error) {
        }

        @Override
        public void onDeviceNameReceived(String name) {
        }

        @Override
        public void onDateTimeReceived(long date) {
        }

        @Override
        public void onDeviceModeReceived(DeviceMode mode) {
        }

        @Override
        public void onDeviceIdReceived(String id) {
        }

        @Override
        public void onElectronicSerialNumberReceived(String esnHex) {
        }

        @Override
        public void onFirmwareVersionReceived(FirmwareType firmwareType, String firmware) {
        }

        @Override
        public void onNoteSizeReceived(int noteSizeWidth, int noteSizeHeight) {
        }

        @Override
        public void onBatteryStatusReceived(int batteryLevel, boolean isCharging) {
        }

        @Override
        public void onSupportedParamsReceived(TreeMap<Short, Integer> supportedParams) {
        }

        @Override
        public void onParamValueReceived(SmartPadParameter smartPadParameter, int parameterValue) {
        }
    };

    /**
     * Used to deal with SmartPad setSmartPadInfo callbacks.
     */
    private SetSmartPadInfoCallback setSmartPadInfoCallback = new SetSmartPadInfoCallback() {
        @Override
        public void onError(SmartPadError error) {
            // Any set-info error fails a pending delete-all, even one caused by another set
            // operation.
            if (deleteAllFilesCallback != null) {
                deleteAllFilesCallback.onComplete(false);
                deleteAllFilesCallback = null;
            }
        }

        @Override
        public void onDeviceNameSet() {
        }

        @Override
        public void onDateTimeSet() {
        }

        @Override
        public void onModeSwitched(DeviceMode mode) {
            // The reported mode argument is not used. The new current mode is always taken from
            // requestedMode.
            DeviceMode oldMode = currentMode;
            currentMode = requestedMode;
            // Entering file transfer starts the sync right away. Leaving realtime or file transfer
            // for READY completes the switch callback of the service that was left.
            if (currentMode == DeviceMode.FILETRANSFER) {
                client.sync(true);
            }
            if (currentMode == DeviceMode.REALTIME) {
                setStatus(InkDeviceStatus.CAPTURING_REALTIME_INK);
                if (requestedAction == UserAction.TAP_BUTTON_TO_RESTORE_CONNECTION) {
                    sendUserAction(USER_ACTION_COMPLETED, requestedAction, true);
                }
            }
            if (currentMode == DeviceMode.READY) {
                if (oldMode == DeviceMode.REALTIME) {
                    completeDeviceService(liveModeStateSwitchCallback);
                    liveModeStateSwitchCallback = null;
                    setStatus(InkDeviceStatus.IDLE);
                } else if (oldMode == DeviceMode.FILETRANSFER) {
                    completeDeviceService(fileTransferStateSwitchCallback);
                    fileTransferStateSwitchCallback = null;
                }
            }
        }

        @Override
        public void onParamSet() {
        }

        @Override
        public void onResetToDefaultsCompleted() {
        }

        @Override
        public void onAllFilesDeleted() {
            if (deleteAllFilesCallback != null) {
                deleteAllFilesCallback.onComplete(true);
                deleteAllFilesCallback = null;
            }
        }
    };

    private SmartPadEventsCallback smartPadEventsCallback = new SmartPadEventsCallback() {
        @Override
        public void onButtonPressedEventReceived() {
            sendEvent(InkDeviceEvent.BUTTON_PRESSED_EVENT, true);
        }

        @Override
        public void onBatteryStateEventReceived(int batteryLevel, boolean isCharging) {
            sendEvent(InkDeviceEvent.BATTERY_LEVEL_EVENT, batteryLevel);
            sendEvent(InkDeviceEvent.IS_CHARGING_EVENT, isCharging);
        }

        @Override
        public void onBarcodeScanRecord(byte[] dataRecord) {
            sendEvent(InkDeviceEvent.BARCODE_SCAN_RECORD, dataRecord);
        }
    };

    /**
     * These may be null until setCallbackHandler is called, and they are passed on to the client
     * as they are.
     */
    private Handler syncCallbackHandler;
    private Handler realTimeCallbackHandler;
}
