/*
 * Drives a JavaFX smart-card screen flow against a backend reached through CMService. It
 * blank-card setup, certificate issuance or renewal, PIN reset via a PUK, and info-update
 * requests. A background thread logs in to the backend, waits for the card to be ready, and
 * initializes cards that have no keys. It then shows either the certificate-info pane (card
 * already holds a signer certificate) or the TC pane (new activation). Each later button handler
 * runs its own worker thread, which chains panes from TC check, to mobile check, to OTP, to CSR
 * submission and certificate import. The handlers share state through this object's fields and the
 * static EtugramContext. Dialogs are shown with Platform.runLater, and a CountDownLatch makes the
 * worker block until the user closes them.
 */
package tr.lormelix.controller;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.json.JSONObject;

import tr.lormelix.clm.CMService;
import tr.lormelix.clm.request.CardRequest;
import tr.lormelix.clm.request.CertificateRequest;
import tr.lormelix.clm.request.CheckUserTC;
import tr.lormelix.clm.request.CompleteRequestDTO;
import tr.lormelix.clm.request.GetHardTokenRequestDTO;
import tr.lormelix.clm.request.GetRequestDTO;
import tr.lormelix.clm.request.LoginRequestDTO;
import tr.lormelix.clm.request.SendOTPRequestDTO;
import tr.lormelix.clm.request.SendPUKRequestDTO;
import tr.lormelix.clm.request.TokenLog;
import tr.lormelix.clm.request.UpdateInfoRequest;
import tr.lormelix.clm.request.VerifyOTPRequestDTO;
import tr.lormelix.clm.response.CLMResponse;
import tr.lormelix.clm.response.ErrorDetail;
import tr.lormelix.clm.response.Result;
import tr.lormelix.clm.response.UpdateInfoSuccessResult;
import tr.lormelix.enums.LogType;
import tr.lormelix.iaik.GenerateKeyPair;
import tr.lormelix.pkcs11.PKCS11CertificationRequest;
import tr.lormelix.smartcard.CheckCardStatus;
import tr.lormelix.smartcard.EtugramCardException;
import tr.lormelix.smartcard.EtugramContext;
import tr.lormelix.smartcard.akis.CardKeyPairGeneration;
import tr.lormelix.utils.BaseUtil;
import tr.lormelix.utils.SecurityUtil;

/**
 * The fields below are shared between the worker threads that each handler starts and the FX
 * thread. Each flow relies on the previous step having finished its writes before the user clicks
 * the button for the next step.
 */
public class CardManagementController {
    @FXML
    private Label lblCardStatus;
    @FXML
    private Label lblCardModel;
    @FXML
    private Label lblCertIssuerMessage;
    @FXML
    private Label lblMobileErrorMessage;
    @FXML
    private Label lblCardActNum;
    @FXML
    private Label lblTCRenewalHeader;
    @FXML
    private Label lblPinCheck;
    @FXML
    private Label lblSignatureCheck;
    @FXML
    private Label lblMobileNumHeader;
    @FXML
    private Label lblVerifyOTPHeader;
    @FXML
    private Label lblLoginErrorMessage;
    /**
     * These certificate-detail fields are TextFields, not Labels. simulateCardDetection fills them
     * from the JSON returned by SecurityUtil.getCertInfo when the card already holds a signer
     * certificate.
     */
    @FXML
    private TextField lblCertInfoTC;
    @FXML
    private TextField lblCertInfoCN;
    @FXML
    private TextField lblCertInfoStartDate;
    @FXML
    private TextField lblCertInfoEndDate;
    @FXML
    private TextField lblCertInfoIssuer;
    @FXML
    private TextField lblCertInfoSerialNum;
    /**
     * btnNext and btnTCRenewalNext both lead to showMobileNumberPane. Which TC field is read
     * depends on newActivation, not on which button was pressed.
     */
    @FXML
    private Button btnNext;
    @FXML
    private Button btnTCRenewalNext;
    @FXML
    private Button btnContinue;
    @FXML
    private Button btnConfirm;
    @FXML
    private Button btnCertInfoLogin;
    @FXML
    private Button btnChangePin;
    @FXML
    private Button btnSendChangePinOTP;
    @FXML
    private Button btnBack;
    @FXML
    private Button btnUpdateInfoBack;
    @FXML
    private Hyperlink hlUpdateInfo;
    @FXML
    private Hyperlink hlUpdateInfoActMobileNum;
    @FXML
    private RadioButton radioPhone;
    @FXML
    private RadioButton radioEmail;
    /**
     * Each AnchorPane is one step of the flow. A step is shown by making its pane visible and
     * hiding the previous one, and several handlers do this from their worker threads.
     */
    @FXML
    private AnchorPane paneTC;
    @FXML
    private AnchorPane paneTCRenewal;
    @FXML
    private AnchorPane paneMobileNo;
    @FXML
    private AnchorPane paneVerifyOTP;
    @FXML
    private AnchorPane paneCertIssue;
    @FXML
    private AnchorPane paneCertInfo;
    @FXML
    private AnchorPane paneStart;
    @FXML
    private AnchorPane paneChangePinOption;
    @FXML
    private AnchorPane paneUpdateInfo;
    /**
     * This spinner is visible until detectCard hides it once a card has been read.
     */
    @FXML
    private ProgressIndicator spinnerCardStatus;
    /**
     * txtTCNumber is read on the new-activation path and txtTCRenewalNumber on the renewal path.
     * simulateCardDetection clears both, along with the other inputs, each time it logs in.
     */
    @FXML
    private TextField txtTCNumber;
    @FXML
    private TextField txtTCRenewalNumber;
    @FXML
    private TextField txtMobileNo;
    @FXML
    private TextField txtOTP;
    @FXML
    private TextField txtCertInfoPIN;
    /**
     * A single client serves every backend call. Its bearer token is first set from the login
     * result and later replaced with the token returned by a successful OTP check.
     */
    CMService cmService = new CMService();
    /**
     * Holds the most recent backend Result written by login, card registration or OTP
     * verification. showMobileNumberPane copies the token from whichever of these was written
     * last.
     */
    Result result = null;
    CheckCardStatus cardStatus = new CheckCardStatus();
    /**
     * A single TokenLog is reused for every log entry. Each error path overwrites its message and
     * type, then addTokenLog sends it, so the entries carry over earlier card fields such as the
     * serial number.
     */
    TokenLog tokenLog = new TokenLog();
    /**
     * Counts failed card-status attempts across all restarts of simulateCardDetection. No shown
     * code resets it, so the limit applies to the whole application run.
     */
    private int cardStatusCheckingCounter = 0;
    /**
     * Set to true when the inserted card has no signer certificate. It switches TC input, PIN
     * sourcing and error wording to the new-activation path.
     */
    private boolean newActivation = false;
    /**
     * isRenew and isReissue are chosen from the issue type of the pending order in
     * executeImportCertificate. At most one of them is true after that method sets them.
     */
    private boolean isRenew = false;
    /**
     * expired is only ever set to true, in executeImportCertificate. Once set, it stays true for
     * the rest of the run.
     */
    private boolean expired = false;
    private boolean isReissue = false;
    /**
     * PIN used for the card login before CSR generation. It comes from the renewal PIN field, the
     * default PIN returned by /gethardtoken, or the random PIN chosen by registerOldCardWithCLM.
     */
    private String cardPIN = null;
    /**
     * This public static flag is set to false from OTP success until issuance handling ends, and
     * true otherwise.
     */
    public static boolean appCanClose = true;
    /**
     * Starts at 1 and is incremented only after a successful info-update request. Once it passes
     * 1, further clicks just report that a request is already pending.
     */
    private int counterUpdateInfoRequest = 1;

    /**
     * FXMLLoader calls this after injection. It hides the status labels until a card is found,
     * groups the two radio buttons so only one can be selected, starts card detection, and wires
     * every button.
     */
    public void initialize() {
        lblCardStatus.setVisible(false);
        lblCardModel.setVisible(false);
        lblLoginErrorMessage.setVisible(false);

        // Grouping the radios makes radioPhone.isSelected() alone decide between mobile and email
        // in sendChangePinOTPRequest.
        ToggleGroup group = new ToggleGroup();
        radioPhone.setToggleGroup(group);
        radioEmail.setToggleGroup(group);
        radioPhone.setSelected(true); // Default selection

        // Detection runs on its own thread and returns at once, so the handlers below are wired
        // while the login and card polling are still in progress.
        simulateCardDetection();

        // Add actions for buttons
        btnNext.setOnAction(event -> showMobileNumberPane());
        btnTCRenewalNext.setOnAction(event -> showMobileNumberPane());
        // Continue checks the mobile number and sends the OTP. Confirm verifies the OTP and starts
        // issuance. The cert-info login button first checks the PIN entered for renewal.
        btnContinue.setOnAction(event -> showOTPVerifyPane());
        btnConfirm.setOnAction(event -> showCertIssuancePane());
        btnCertInfoLogin.setOnAction(event -> startRenewProcess());
        btnChangePin.setOnAction(event -> showChangePinPane());
        // Back and the update-info back button are the ways out of the change-PIN and update-info
        // panes. btnBack returns to the certificate-info pane, and the other re-opens the
        // change-PIN options.
        btnBack.setOnAction(event -> showLoginScreen());
        btnSendChangePinOTP.setOnAction(event -> sendChangePinOTPRequest());
        hlUpdateInfo.setOnAction(event -> showUpdateInfoPane());
        hlUpdateInfoActMobileNum.setOnAction(event -> showUpdateInfoPane());
        btnUpdateInfoBack.setOnAction(event -> showChangePinPane());
    }

    // Logs in to CLM, waits for the card to be ready and initializes blank cards
    private void simulateCardDetection() {
        // The thread gets a bearer token first, because every later call, including check-user-tc
        // and registercard, goes through the same cmService. On a card error this thread ends
        // after starting a fresh run of this method.
        new Thread(() -> {
            try {
                // Login credentials are set on the DTO, and the response is cast to CLMResponse. A
                // failed login surfaces as an exception caught by the last catch block, which
                // rethrows it.
                LoginRequestDTO loginRequestDTO = new LoginRequestDTO();

                loginRequestDTO.setLogin("user@clm.example");
                loginRequestDTO.setPassword("<CLM_PASSWORD>");
                CLMResponse response = (CLMResponse) cmService.fetchDataFromApi("/hi/login", "POST", loginRequestDTO);
                result = response.getResult();
                cmService.setBearerToken(result.getToken());
                // Inputs are cleared on the FX thread. This runs on every restart of detection, so
                // returning to the start after a failed or finished flow leaves no old TC, PIN,
                // phone or OTP text behind.
                Platform.runLater(() -> {
                    txtCertInfoPIN.setText(null);
                    txtTCNumber.setText(null);
                    txtMobileNo.setText(null);
                    txtOTP.setText(null);
                    txtTCRenewalNumber.setText(null);
                    btnCertInfoLogin.setDisable(false);
                });

                // Polls the card once per second until the PKCS#11 module reports it is
                // initialized. Each pass asks CheckCardStatus for a code, and only the
                // missing-public-keys code triggers any action.
                while (!EtugramContext.isPkcs11ModuleInitialized()) {
                    int code = cardStatus.checkCardStatus();
                    BaseUtil.printLog(LogType.INFO, "Result Code from Check Card Status: " + code);
                    // A card with no public keys is treated as blank. It gets a key pair, a random
                    // PIN and PUK, and is registered with the backend before polling continues.
                    if (code == EtugramCardException.PUBLIC_KEYS_NOT_EXIST) {
                        try {
                            String cardPin;
                            String defaultPUK;
                            // The default PIN and PUK depend on the card type: type 0 gets one
                            // value for both, and every other type gets another.
                            if (EtugramContext.getCardType() == 0) {
                                cardPin = "99999";
                                defaultPUK = "99999";
                            } else {
                                cardPin = "12345";
                                defaultPUK = "12345";
                            }

                            // Type 0 cards generate keys through GenerateKeyPair on the PKCS#11
                            // library with the two key labels shown. Other types use
                            // CardKeyPairGeneration with only the PIN.
                            if (EtugramContext.getCardType() == 0) {
                                BaseUtil.printLog(LogType.INFO, "Initializing SafeSign Card");
                                GenerateKeyPair generateKeyPair = new GenerateKeyPair();
                                generateKeyPair.generateKeyPair(EtugramContext.getPkcs11Lib(), cardPin, "RSA2048Public", "RSA2048Private");
                            } else {
                                BaseUtil.printLog(LogType.INFO, "Initializing AKIS Card");
                                CardKeyPairGeneration cardKeyPairGeneration = new CardKeyPairGeneration();
                                cardKeyPairGeneration.generateKeyPair(cardPin);
                            }

                            CardRequest cardRequest = new CardRequest();
                            cardRequest.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
                            cardRequest.setCardBrand(EtugramContext.getCardTypeName());
                            cardRequest.setCardVersion(EtugramContext.getHardTokenModel().trim());
                            cardRequest.setReaderBrand(EtugramContext.getTerminalName().split(" ")[0]);

                            Random random = new SecureRandom();
                            // nextInt(9000) yields 0 to 8999, so adding 1000 gives a four-digit
                            // PIN from 1000 to 9999.
                            int randomNumber = random.nextInt(9000) + 1000;
                            BaseUtil.printLog(LogType.INFO, "Random number generated for transaction");
                            String newPIN = String.valueOf(randomNumber);
                            // Logs in with the default PIN only if no session is already logged
                            // in, because changePIN below needs an authenticated session.
                            if (!EtugramContext.isLogged()) {
                                // login code using pkcs11
                                SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPin.toCharArray(), true);
                            }
                            // The default PIN is replaced on the card before the new value is
                            // stored in the request. If changePIN throws, no registration is
                            // attempted and the catch below reports the error.
                            SecurityUtil.changePIN(cardPin, newPIN, EtugramContext.getPkcs11Session());
                            cardRequest.setPin(newPIN);

                            BaseUtil.printLog(LogType.INFO, "Changing default PUK");
                            // nextInt(900000) yields 0 to 899999, so adding 100000 gives a
                            // six-digit PUK from 100000 to 999999.
                            randomNumber = random.nextInt(900000) + 100000;
                            BaseUtil.printLog(LogType.INFO, "Random number generated for next transaction");
                            String newPUK = String.valueOf(randomNumber);
                            // Logs in again with the new PIN before the PUK change. A failure here
                            // is taken to mean the session is still logged in, so it is only
                            // logged and the PUK change goes ahead.
                            try {
                                BaseUtil.printLog(LogType.INFO, "Login using new defined PIN");
                                SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), newPIN.toCharArray(), true);
                            } catch (Exception ex) {
                                BaseUtil.printLog(LogType.INFO, "User is already logged in");
                            }
                            SecurityUtil.changePuk(defaultPUK, newPUK);
                            BaseUtil.printLog(LogType.INFO, "New PUK has been defined");
                            cardRequest.setPuk(newPUK);
                            BaseUtil.printLog(LogType.INFO, "PIN and PUK has been changed");
                            cardRequest.setReaderVersion(EtugramContext.getTerminalName().substring(EtugramContext.getTerminalName().indexOf(' ') + 1));
                            BaseUtil.printLog(LogType.INFO, "Sending request to CLM to register the card");
                            // registerCodes receives the registration call as a supplier together
                            // with the new and default PIN and PUK. Its Result replaces the field,
                            // which showMobileNumberPane later reads for the app token.
                            result = SecurityUtil.registerCodes(() -> (CLMResponse) cmService.fetchDataFromApi("/registercard", "POST", cardRequest),
                                    newPIN, cardPin, newPUK, defaultPUK);
                            BaseUtil.printLog(LogType.INFO, "Result code: " + result.getResultCode());
                            SecurityUtil.getPublicKey();
                        } catch (Exception ex) {
                            BaseUtil.printLog(LogType.ERROR, ex.getMessage());
                            showErrorDialog("ExampleSign", ex.getMessage());
                        }
                    }
                    Thread.sleep(1000);
                }

                // Update UI after card detection
                if (EtugramContext.getCardType() != -1) {
                    // A card that already holds a signer certificate goes down the renewal path
                    // through the certificate-info pane. A card without one is a new activation
                    // and starts at the TC pane.
                    if (EtugramContext.getSignerCert() != null) {
                        Platform.runLater(() -> {
                            detectCard();
                            paneCertInfo.setVisible(true);
                        });
                        // Get and set certificate info
                        JSONObject jsonObject = SecurityUtil.getCertInfo();
                        Platform.runLater(() -> {
                            lblCertInfoTC.setText(jsonObject.getString("tc"));
                            lblCertInfoCN.setText(jsonObject.getString("userFullName"));
                            lblCertInfoStartDate.setText(jsonObject.getString("begin"));
                            lblCertInfoEndDate.setText(jsonObject.getString("end"));
                            lblCertInfoIssuer.setText(jsonObject.getString("issuer"));
                            lblCertInfoSerialNum.setText(jsonObject.getString("caKey"));
                        });

                        // Looks up the TC from the certificate so that customer id, mobile and
                        // email are in EtugramContext before the user opens the change-PIN pane,
                        // which masks mobile and email. A failed lookup leaves them as they were.
                        CheckUserTC checkUserTC = new CheckUserTC();
                        checkUserTC.setTc(jsonObject.getString("tc"));
                        EtugramContext.setTcNumber(jsonObject.getString("tc"));
                        response = (CLMResponse) cmService.fetchDataFromApi("/check-user-tc", "POST", checkUserTC);
                        if (response.getResult() != null && response.getResult().isSuccess()) {
                            EtugramContext.setCustomerId(response.getResult().getCustomerId());
                            EtugramContext.setMobileNumber(response.getResult().getMobile());
                            EtugramContext.setEmail(response.getResult().getEmail());
                        }
                        // The certificate serial number is only set on the renewal path. For a new
                        // activation the log keeps whatever value it already had.
                        tokenLog.setCertificateSerialNumber(EtugramContext.getCaKey());
                    } else {
                        newActivation = true;
                        Platform.runLater(() -> {
                            detectCard();
                            paneTC.setVisible(true);
                        });
                    }

                    // One info entry with the token label, serial number and operating system is
                    // sent after every successful detection, including each restart.
                    tokenLog.setHardTokenLabel(EtugramContext.getHardTokenModel());
                    tokenLog.setHardTokenSN(EtugramContext.getHardTokenSN());
                    tokenLog.setLogType("info");
                    tokenLog.setMessage("User Operating system is: " + EtugramContext.getOperatingSystem());
                    addTokenLog();

                }
            } catch (EtugramCardException e) {
                // Increment the counter
                cardStatusCheckingCounter++;
                // Show the alert and wait for user interaction
                CountDownLatch latch = new CountDownLatch(1);
                // The alert is built on the FX thread. The latch makes this worker wait until the
                // user presses the button before deciding whether to retry.
                Platform.runLater(() -> {
                    // Create a custom "Tamam" (OK) button
                    ButtonType okButton = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
                    // Create the alert
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("ExampleSign");
                    alert.setHeaderText(null);
                    alert.setContentText(e.getMessage());
                    alert.getButtonTypes().setAll(okButton);
                    // Show the alert and wait for user response
                    alert.showAndWait();
                    // Once user clicks OK, count down the latch
                    latch.countDown();
                });
                // On each card error the counter goes up by one. After the sixth error it reaches
                // 6, which is greater than 5, and the application exits with status 1. Otherwise
                // detection restarts on a new thread, and this one ends.
                try {
                    // Await until latch count is 0, meaning user has clicked "Tamam"
                    latch.await();
                    // Now execute the next statement after user clicks "Tamam"
                    if (cardStatusCheckingCounter > 5) {
                        System.exit(1);
                    }
                    simulateCardDetection();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            } catch (InterruptedException e) {
                // An interrupt during the one-second sleep only logs the error. The thread then
                // ends without retrying, leaving the start pane as it was.
                BaseUtil.printLog(LogType.ERROR, e.getMessage());
            } catch (Exception e) {
                // Any other failure, such as a login or network error, is logged and rethrown.
                // This ends the detection thread with no dialog and no retry.
                BaseUtil.printLog(LogType.ERROR, e.getMessage());
                throw new RuntimeException(e);
            }
        }).start();
    }

    /**
     * Checks the PIN typed on the certificate-info pane by logging in to the card, then moves to
     * the renewal TC pane. The login button stays disabled while the check runs, and is enabled
     * again on any failure so the user can retry.
     */
    private void startRenewProcess() {
        new Thread(() -> {
            btnCertInfoLogin.setDisable(true);
            lblMobileNumHeader.setVisible(false);
            lblVerifyOTPHeader.setVisible(false);

            // Verify the entered PIN and move to the next screen
            cardPIN = txtCertInfoPIN.getText();
            // The typed PIN is kept in cardPIN even if the check fails. showCertIssuancePane later
            // logs in with it on the renewal path.
            if (cardPIN != null && !cardPIN.isEmpty()) {
                try {
                    // A successful login proves the PIN, and the session is logged out right away.
                    // The real login happens again just before CSR generation.
                    SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPIN.toCharArray(), true);
                    lblPinCheck.setStyle("-fx-text-fill: green;");
                    SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
                    paneCertInfo.setVisible(false);
                    paneTCRenewal.setVisible(true);
                    lblSignatureCheck.setStyle("-fx-text-fill: green;");
                } catch (Exception ex) {
                    BaseUtil.printLog(LogType.ERROR, ex.getMessage());
                    showErrorDialog("ExampleSign", ex.getMessage());
                    tokenLog.setMessage(ex.getMessage());
                    tokenLog.setLogType("error");
                    addTokenLog();
                    btnCertInfoLogin.setDisable(false);
                }
            } else {
                showErrorDialog("ExampleSign", "Lütfen PIN giriniz");
                btnCertInfoLogin.setDisable(false);
            }
        }).start();
        // This runs on the calling thread right after the worker starts, so the renewal header
        // text is set whether or not the PIN check later succeeds.
        lblTCRenewalHeader.setText("Yenileme veya yeniden üretim işlemlerinize devam\netmek için TC kimlik numaranızı yazarak \"İleri Git\"\nbutonuna tıklayınız");
    }

    /**
     * Validates the TC number and looks it up in the backend. On success it shows the
     * mobile-number pane with the stored number partly masked. Every failure shows an alert and
     * leaves the current pane in place.
     */
    private void showMobileNumberPane() {
        new Thread(() -> {
            try {
                CheckUserTC checkUserTC = new CheckUserTC();
                // The app token is copied from whichever Result the field holds at this point,
                // which may be from login or card registration.
                EtugramContext.setAppToken(result.getToken());
                boolean isValidTCNumber = false;

                // check the TC of new activation is avaiable or not
                if (!newActivation) {
                    // Renewal reads txtTCRenewalNumber, and a new activation reads txtTCNumber. If
                    // the field that applies is null or empty, isValidTCNumber stays false.
                    if (txtTCRenewalNumber.getText() != null && !txtTCRenewalNumber.getText().isEmpty()) {
                        EtugramContext.setTcNumber(txtTCRenewalNumber.getText());
                        checkUserTC.setTc(txtTCRenewalNumber.getText());
                        isValidTCNumber = true;
                    }
                } else if (txtTCNumber.getText() != null && !txtTCNumber.getText().isEmpty()) {
                    EtugramContext.setTcNumber(txtTCNumber.getText());
                    checkUserTC.setTc(txtTCNumber.getText());
                    isValidTCNumber = true;
                }

                // A missing TC stops the flow after the user dismisses the alert. No backend call
                // is made.
                if (!isValidTCNumber) {
                    CountDownLatch latch = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        ButtonType okButton = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle("ExampleSign");
                        alert.setHeaderText(null);
                        alert.setContentText("Kimlik no alanı zorunlu!");
                        alert.getButtonTypes().setAll(okButton);
                        alert.showAndWait();
                        latch.countDown();
                    });
                    latch.await();
                    return;
                }

                // When the card holds a certificate, the entered TC must equal, ignoring case, the
                // serial number BaseUtil extracts from the certificate subject. This stops renewal
                // for someone else's TC.
                if (EtugramContext.getSignerCert() != null) {
                    String cardTCNumber = BaseUtil.getSerialnumber(EtugramContext.getSignerCert().getSubjectDN().getName());
                    if (!EtugramContext.getTcNumber().equalsIgnoreCase(cardTCNumber)) {
                        CountDownLatch latch = new CountDownLatch(1);
                        Platform.runLater(() -> {
                            ButtonType okButton = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
                            Alert alert = new Alert(Alert.AlertType.INFORMATION);
                            alert.setTitle("ExampleSign");
                            alert.setHeaderText(null);
                            alert.setContentText("Girdiğiniz TC kimlik numarası hatalıdır. " +
                                    "Lütfen sertifika sahibinin TC kimlik numarasını giriniz.");
                            alert.getButtonTypes().setAll(okButton);
                            alert.showAndWait();
                            latch.countDown();
                        });
                        latch.await();
                        return;
                    }
                }

                // Only a non-null, successful result stores customer id and mobile and advances
                // the flow. A null or failed result shows the "enter the correct TC" alert.
                CLMResponse response = (CLMResponse) cmService.fetchDataFromApi("/check-user-tc", "POST", checkUserTC);
                if (response.getResult() != null && response.getResult().isSuccess()) {
                    EtugramContext.setCustomerId(response.getResult().getCustomerId());
                    EtugramContext.setMobileNumber(response.getResult().getMobile());
                    // Keeps the first three and last two of ten digits. For example, 5321234567
                    // becomes 532*****67. A number that does not contain ten consecutive digits is
                    // shown unmasked.
                    String number = response.getResult().getMobile().replaceAll("(\\d{3})\\d{5}(\\d{2})", "$1*****$2");
                    // Replaces the [number] marker in the label's current text. After the first
                    // success the marker is gone, so a later success keeps showing the first
                    // masked number.
                    String maskText = lblCardActNum.getText().replace("[number]", number);
                    System.out.println(maskText);
                    Platform.runLater(() -> {
                        lblCardActNum.setText(maskText);
                    });
                    paneTCRenewal.setVisible(false);
                    paneTC.setVisible(false);
                    paneMobileNo.setVisible(true);
                } else {
                    CountDownLatch latch = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        ButtonType okButton = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle("ExampleSign");
                        alert.setHeaderText(null);
                        alert.setContentText("Lütfen doğru kimlik numarasını giriniz.");
                        alert.getButtonTypes().setAll(okButton);
                        alert.showAndWait();
                        latch.countDown();
                    });
                    latch.await();
                }
            } catch (Exception e) {
                BaseUtil.printLog(LogType.ERROR, e.getMessage());
                lblMobileErrorMessage.setVisible(true);
                lblMobileErrorMessage.setText("Something went wrong with CLM, please try again!");
            }
        }).start();
    }

    /**
     * Requires the typed mobile number to match the one the backend returned for the TC. Only then
     * is an OTP sent and the OTP pane shown.
     */
    private void showOTPVerifyPane() {
        new Thread(() -> {
            try {
                // An empty phone field shows a required-field alert and returns before any
                // comparison or backend call.
                if (txtMobileNo.getText() == null || txtMobileNo.getText().isEmpty()) {
                    CountDownLatch latch = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        ButtonType okButton = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle("ExampleSign");
                        alert.setHeaderText(null);
                        alert.setContentText("Telefon no alanı zorunlu!");
                        alert.getButtonTypes().setAll(okButton);
                        alert.showAndWait();
                        latch.countDown();
                    });
                    latch.await();
                    return;
                }
                SendOTPRequestDTO sendOTPRequest = new SendOTPRequestDTO();
                sendOTPRequest.setMobile(txtMobileNo.getText());
                sendOTPRequest.setTc(EtugramContext.getTcNumber());
                BaseUtil.printLog(LogType.INFO, "Entered phone number: " + txtMobileNo.getText());
                BaseUtil.printLog(LogType.INFO, "CLM phone number: " + EtugramContext.getMobileNumber());
                BaseUtil.printLog(LogType.INFO, "Check: " + txtMobileNo.getText().equalsIgnoreCase(EtugramContext.getMobileNumber()));
                // The typed number must equal, ignoring case, the mobile stored by the earlier TC
                // lookup. A different format of the same number counts as a mismatch and no OTP is
                // sent.
                if (!txtMobileNo.getText().equalsIgnoreCase(EtugramContext.getMobileNumber())) {
                    CountDownLatch latch = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        ButtonType okButton = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle("ExampleSign");
                        alert.setHeaderText(null);
                        alert.setContentText("Girilen telefon numarası hatalıdır. Lütfen doğru telefon numarasını giriniz.");
                        alert.getButtonTypes().setAll(okButton);
                        alert.showAndWait();
                        latch.countDown();
                    });
                    latch.await();
                } else {
                    // The send-otp response is not inspected. If the call returns without
                    // throwing, the flow moves to the OTP pane.
                    cmService.fetchDataFromApi("/send-otp", "POST", sendOTPRequest);
                    paneMobileNo.setVisible(false);
                    paneVerifyOTP.setVisible(true);
                }
            } catch (Exception ex) {
                BaseUtil.printLog(LogType.ERROR, ex.getMessage());
                tokenLog.setMessage(ex.getMessage());
                tokenLog.setLogType("error");
                addTokenLog();
            }
        }).start();
    }

    /**
     * Verifies the OTP, switches the client to the token it returns, and logs in to the card with
     * cardPIN. It then builds a CSR and hands it to executeImportCertificate. Success shows the
     * certificate dialog, while failure or an exception returns to the start pane and restarts
     * detection.
     */
    private void showCertIssuancePane() {
        new Thread(() -> {
            try {
                VerifyOTPRequestDTO verifyOTPRequestDTO = new VerifyOTPRequestDTO();
                // The OTP is checked against the mobile number stored from the backend lookup, not
                // against the text field, which by this point has already been matched to it.
                verifyOTPRequestDTO.setMobile(EtugramContext.getMobileNumber());
                verifyOTPRequestDTO.setOtp(txtOTP.getText());

                // Move to certificate issuance or renewal
                CLMResponse response = (CLMResponse) cmService.fetchDataFromApi("/verify-otp", "POST", verifyOTPRequestDTO);
                // The verify result replaces the field. Its token becomes the bearer for the
                // issuance calls that follow.
                result = response.getResult();
                if (result.isSuccess()) {
                    // appCanClose stays false from here until the success branch finishes or the
                    // catch block resets it.
                    appCanClose = false;
                    cmService.setBearerToken(result.getToken());

                    paneVerifyOTP.setVisible(false);
                    paneCertIssue.setVisible(true);
                    // Issue a new certificate or renew the old certificate here
                    if (newActivation) {
                        // getting default PIN from CM Service
                        BaseUtil.printLog(LogType.INFO, "New card is detected, need to initialized first.");
                        EtugramContext.setRenew(false);
                        BaseUtil.printLog(LogType.INFO, "Public Key ID: " + EtugramContext.getPublicKeyId());
                        BaseUtil.printLog(LogType.INFO, "Getting default PIN from CM Service");
                        // The hard-token lookup sends the trimmed serial, the first word of the
                        // model name, and the public key id as the label.
                        GetHardTokenRequestDTO requestDTO = new GetHardTokenRequestDTO();
                        requestDTO.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
                        requestDTO.setHardTokenModel(EtugramContext.getHardTokenModel().split(" ")[0]);
                        requestDTO.setHardTokenLabel(EtugramContext.getPublicKeyId());
                        Result responseModel = null;
                        CLMResponse clmResponse = null;

                        try {
                            clmResponse = (CLMResponse) cmService.fetchDataFromApi("/gethardtoken", "POST", requestDTO);
                            responseModel = clmResponse.getResult();
                            // if result.error contains "HardToken not found" and key ID is RSA2048pubkey then register the old card, otherwise show an alert
                            if (responseModel.getError() != null && responseModel.getError().contains("HardToken not found")) {
                                // An error containing "HardToken not found" is only recovered for
                                // cards whose public key id is RSA2048pubkey. Those are registered
                                // here, and every other card shows an alert and goes back to the
                                // TC pane.
                                if (EtugramContext.getPublicKeyId().equalsIgnoreCase("RSA2048pubkey")) {
                                    BaseUtil.printLog(LogType.INFO, "Old card detected initialized with CM Service - Registering it with CLM for future use");
                                    registerOldCardWithCLM();
                                } else {
                                    CountDownLatch latch = new CountDownLatch(1);
                                    // Show the alert and wait for user interaction
                                    Platform.runLater(() -> {
                                        // Create the alert
                                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                                        alert.setTitle("ExampleSign");
                                        alert.setHeaderText(null);
                                        alert.setContentText("Hard token is not found!");
                                        alert.getButtonTypes().setAll(ButtonType.OK);
                                        // Show the alert and wait for user response
                                        alert.showAndWait();
                                        // Once user clicks OK, count down the latch
                                        latch.countDown();
                                    });
                                    latch.await();
                                    paneCertIssue.setVisible(false);
                                    paneTC.setVisible(true);
                                    return;
                                }
                            } else {
                                BaseUtil.printLog(LogType.INFO, "Default PIN received from CM Service");
                                // The default PIN returned by the service becomes cardPIN for the
                                // login below. On the old-card branch right after,
                                // registerOldCardWithCLM replaces it with the new random PIN.
                                cardPIN = responseModel.getDefaultPIN();
                                // for old cards
                                if (responseModel.getDefaultPIN().isEmpty() &&
                                        responseModel.getMessage().contains("No PIN") &&
                                        EtugramContext.getPublicKeyId().equalsIgnoreCase("RSA2048pubkey")) {
                                    // Old cards that come back with an empty default PIN and a "No
                                    // PIN" message are registered first, so the login below uses
                                    // the PIN that registration just set.
                                    BaseUtil.printLog(LogType.INFO, "Old card detected initialized with CM Service - Registering it with CLM for future use");
                                    registerOldCardWithCLM();
                                }
                            }
                        } catch (Exception ex) {
                            BaseUtil.printLog(LogType.ERROR, ex.getMessage());
                            tokenLog.setMessage(ex.getMessage());
                            tokenLog.setLogType("error");
                            addTokenLog();
                            throw ex;
                        }
                    }
                    // Perform card login again
                    BaseUtil.printLog(LogType.INFO, "--------- Session login ");
                    // A logged-in session is closed first so the new login is made with cardPIN.
                    // Both branches of the else block make the same login call.
                    if (EtugramContext.isLogged()) {
                        SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
                        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPIN.toCharArray(), true);
                    } else {
                        if (EtugramContext.getPkcs11Session() != null) {
                            SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPIN.toCharArray(), true);
                        } else {
                            SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPIN.toCharArray(), true);
                        }

                    }
                    BaseUtil.printLog(LogType.INFO, "Generating CSR");
                    // The CSR is built from the card's key. Both CRLF and LF are removed from the
                    // encoded text so it travels as a single-line string.
                    PKCS11CertificationRequest pkcs11CertificationRequest = new PKCS11CertificationRequest();
                    String pkcs10Request = BaseUtil.encode(pkcs11CertificationRequest.getEncoded()).replaceAll("\r\n", "").replaceAll("\n", "");
                    boolean certImported = executeImportCertificate(cardPIN, pkcs10Request);
                    if (certImported) {
                        // Show dialog
                        X509Certificate certificate = EtugramContext.getSignerCert();
                        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                        JSONObject certInfo = SecurityUtil.getCertInfo();
                        Platform.runLater(() -> {
                            showCertificateDialog(certInfo.getString("userFullName"), dateFormat.format(certificate.getNotBefore()), dateFormat.format(certificate.getNotAfter()), EtugramContext.getCaKey());
                        });
                    } else {
                        // When nothing was imported, whether because the user declined, no order
                        // existed, or polling gave up, the login button is enabled again, the
                        // session is logged out, and detection restarts from the start pane.
                        btnCertInfoLogin.setDisable(false);
                        paneCertIssue.setVisible(false);
                        paneStart.setVisible(true);
                        // Perform PKCS11 session logout here
                        SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
                        simulateCardDetection();
                    }
                } else {
                    // A failed OTP check shows a "wrong code" alert and keeps the OTP pane, so the
                    // user can enter the latest code and press Confirm again.
                    CountDownLatch latch = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        ButtonType okButton = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle("ExampleSign");
                        alert.setHeaderText(null);
                        alert.setContentText("Girilen kod hatalıdır. Lütfen gönderilen son doğrulama kodunu giriniz.");
                        alert.getButtonTypes().setAll(okButton);
                        alert.showAndWait();
                        latch.countDown();
                    });
                    latch.await();
                }
                appCanClose = true;
            } catch (Exception ex) {
                BaseUtil.printLog(LogType.ERROR, ex.getMessage());
                tokenLog.setMessage(ex.getMessage());
                tokenLog.setLogType("error");
                addTokenLog();
                if (newActivation) {
                    showErrorDialog("Bilgi", ex.getMessage());
                } else {
                    showErrorDialog("Bilgi", "İç Sunucu Hatası");
                }
                appCanClose = true;
                paneCertIssue.setVisible(false);
                paneStart.setVisible(true);
                simulateCardDetection();
            }
        }).start();
    }

    /**
     * Must run on the FX thread, which is why every shown caller wraps it in Platform.runLater. It
     * hides the spinner and start pane and shows the connected status with the token model.
     */
    @FXML
    public void detectCard() {
        spinnerCardStatus.setVisible(false);
        paneStart.setVisible(false);
        lblCardStatus.setVisible(true);
        lblCardStatus.setText("Bağlı");
        lblCardStatus.setStyle("-fx-text-fill: green;");
        lblCardModel.setVisible(true);
        lblCardModel.setText(EtugramContext.getHardTokenModel());
    }
    /**
     * Shows the PIN-reset options with masked contact details. It reads mobile and email from
     * EtugramContext without null checks, so a successful check-user-tc must have stored them
     * first.
     */
    private void showChangePinPane() {
        paneCertInfo.setVisible(false);
        paneUpdateInfo.setVisible(false);
        // For example, 5321234567 becomes 532*****67.
        String maskedPhone = EtugramContext.getMobileNumber().replaceAll("(\\d{3})\\d{5}(\\d{2})", "$1*****$2");
        radioPhone.setText("Cep telefonu (" + maskedPhone + ")");
        String maskedEmail = EtugramContext.getEmail().replaceAll("(^.{3})(.*)(@.*)", "$1****$3");
        radioEmail.setText("E-posta adresi (" + maskedEmail + ")");
        paneChangePinOption.setVisible(true);
    }

    /**
     * Runs on the FX thread, so Back can be pressed at any time to return from the PIN options to
     * the certificate-info pane.
     */
    private void showLoginScreen() {
        Platform.runLater(() -> {
            paneChangePinOption.setVisible(false);
            paneCertInfo.setVisible(true);
        });
    }

    /**
     * Asks the backend to send a PUK by SMS or email, then has the user enter that PUK and a new
     * PIN. If the card accepts the PUK, it resets the PIN. Whatever the outcome, the flow ends at
     * the start pane and detection restarts.
     */
    private void sendChangePinOTPRequest() {
        // Request the PUK from the backend and let the user set a new PIN
        new Thread(() -> {
            try {
                btnSendChangePinOTP.setDisable(true);
                SendPUKRequestDTO sendPUKRequestDTO = new SendPUKRequestDTO();
                // Only the phone radio is checked. Because both radios share a ToggleGroup, an
                // unselected phone radio means email.
                if (radioPhone.isSelected()) {
                    sendPUKRequestDTO.setType("mobile");
                } else {
                    sendPUKRequestDTO.setType("email");
                }
                sendPUKRequestDTO.setHardTokenSN(EtugramContext.getHardTokenSN());
                sendPUKRequestDTO.setTc(EtugramContext.getTcNumber());
                // A null result or a failed result shows an error dialog with the result's error
                // text, or a generic message when the result is null, and skips both dialogs.
                CLMResponse response = (CLMResponse) cmService.fetchDataFromApi("/send/puk", "POST", sendPUKRequestDTO);
                if (response.getResult() != null && response.getResult().isSuccess()) {
                    // AtomicReferences carry the dialog values out of the FX lambda back to this
                    // worker, which reads them after the latch opens.
                    final AtomicReference<String> userEnterPUK = new AtomicReference<>();
                    final AtomicReference<String> newPIN = new AtomicReference<>();

                    CountDownLatch latch = new CountDownLatch(1);
                    // Both dialogs run in one FX task. The PIN dialog opens only if the PUK dialog
                    // returned a value, and cancelling the PUK dialog leaves both references null.
                    Platform.runLater(() -> {
                        userEnterPUK.set(showPUKDialog());
                        if (userEnterPUK.get() != null) {
                            BaseUtil.printLog(LogType.INFO, "Security Code matched: TRUE");
                        } else if (userEnterPUK.get() == null) {
                            BaseUtil.printLog(LogType.INFO, "User cancel the PUK change operation");
                        }
                        if (userEnterPUK.get() != null) {
                            BaseUtil.printLog(LogType.INFO, "Showing PIN Change dialog to set new PIN");
                            newPIN.set(showPinDialog());
                        }
                        latch.countDown();
                    });

                    latch.await();

                    if (userEnterPUK.get() != null) {
                        // The PIN is reset with the checked PUK and the new four-digit PIN. A
                        // false return shows nothing, and the flow still continues to the reset
                        // below.
                        boolean isPINChanged = SecurityUtil.initializePin(userEnterPUK.get(), newPIN.get());
                        if (isPINChanged) {
                            showInfoDialog("Bilgi", "E-imza PIN'iniz başarıyla güncellenmiştir.");
                        }
                    }
                } else {
                    showErrorDialog("ExampleSign", response.getResult() == null ? "İç Sunucu Hatası" : response.getResult().getError());
                }

                // These pane and button changes, the logout, and the detection restart run after
                // both success and failure, but not after an exception.
                paneChangePinOption.setVisible(false);
                paneStart.setVisible(true);
                btnSendChangePinOTP.setDisable(false);
                SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
                simulateCardDetection();
            } catch (Exception ex) {
                BaseUtil.printLog(LogType.ERROR, ex.getMessage());
                tokenLog.setMessage(ex.getMessage());
                tokenLog.setLogType("error");
                addTokenLog();
                showErrorDialog("ExampleSign", ex.getMessage());
                Platform.runLater(() -> btnSendChangePinOTP.setDisable(false));
            }
        }).start();
    }

    /**
     * Moves the node 10 px right and back, six half-cycles of 50 ms with auto-reverse, which is
     * three shakes in about 300 ms.
     */
    private void shakeNode(Node node) {
        TranslateTransition tt = new TranslateTransition(Duration.millis(50), node);
        tt.setFromX(0);
        tt.setByX(10);
        tt.setCycleCount(6);
        tt.setAutoReverse(true);
        tt.play();
    }


    /**
     * Lets the user file one information-update request per run. It asks for an email address,
     * posts it with the TC, and tells apart three response shapes. After one success, later clicks
     * only report that a request is pending.
     */
    private void showUpdateInfoPane() {
        new Thread(() -> {
            if (counterUpdateInfoRequest == 1) {
                AtomicReference<String> enteredTCAndEmail = new AtomicReference<>();

                CountDownLatch latch = new CountDownLatch(1);
                Platform.runLater(() -> {
                    enteredTCAndEmail.set(showUpdateInfoDialog());
                    latch.countDown();
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // A null or empty value means the dialog was closed without a valid email, and
                // nothing is sent.
                if (enteredTCAndEmail.get() != null && !enteredTCAndEmail.get().isEmpty()) {
                    // Call the CLM API for Update Information
                    UpdateInfoRequest updateInfoRequest = new UpdateInfoRequest();
                    // The dialog returns "tc,email". The email pattern does not allow commas, so
                    // index 1 is the whole address as long as the TC holds none.
                    updateInfoRequest.setTcNumber(enteredTCAndEmail.get().split(",")[0]);
                    updateInfoRequest.setNotifyEmail(enteredTCAndEmail.get().split(",")[1]);
                    try {
                        // The response is taken as a string and parsed with Gson. The shape of
                        // "result" decides the outcome: an array is an error, an object with a
                        // nested array is a pending request, and an object with a nested object is
                        // a success.
                        String updateInfoResponse = cmService.fetchDataFromApi("/update_info_java", "POST", updateInfoRequest).toString();
                        // Parse the JSON string into a JsonObject
                        JsonObject jsonObject = JsonParser.parseString(updateInfoResponse).getAsJsonObject();
                        // Get the "result" element
                        JsonElement resultElement = jsonObject.get("result");
                        // Check if "result" is an array
                        if (resultElement.isJsonArray()) {
                            // The error shape is a two-element array: an ErrorDetail object, then
                            // a numeric status. Only the log sees these values, and the user gets
                            // a fixed error message.
                            JsonArray array = resultElement.getAsJsonArray();
                            // Parse ErrorDetail
                            ErrorDetail error = new Gson().fromJson(array.get(0), ErrorDetail.class);
                            int statusCode = array.get(1).getAsInt();  // Extract status code

                            BaseUtil.printLog(LogType.ERROR, "❌ Error: " + error.getError() + ", Status: " + statusCode);
                            showErrorDialog("Bilgi","E-devlet bilgi güncelleme talebi oluşturulurken bir hata meydana geldi");
                        }
                        // Check if "result" is an object
                        else if (resultElement.isJsonObject()) {
                            JsonObject outerResultObj = resultElement.getAsJsonObject();
                            // Get the nested "result" inside
                            JsonElement innerResultElement = outerResultObj.get("result");
                            if (innerResultElement != null) {
                                // A nested array means the backend reported an error inside the
                                // outer result, which the user is told is an already-pending
                                // update request.
                                if (innerResultElement.isJsonArray()) {
                                    // Handle Error case if inside "result"
                                    JsonArray array = innerResultElement.getAsJsonArray();

                                    // Parse ErrorDetail
                                    ErrorDetail error = new Gson().fromJson(array.get(0), ErrorDetail.class);
                                    int statusCode = array.get(1).getAsInt();  // Extract status code

                                    BaseUtil.printLog(LogType.ERROR, "❌ Error: " + error.getError() + ", Status: " + statusCode);
                                    showErrorDialog("Bilgi","Bekleyen bir bilgi güncelleme isteğiniz mevcut.");
                                } else if (innerResultElement.isJsonObject()) {
                                    // Handle Success case if inside "result"
                                    UpdateInfoSuccessResult successResult = new Gson().fromJson(innerResultElement, UpdateInfoSuccessResult.class);
                                    System.out.println("✅ Success: " + successResult.isSuccess());

                                    showInfoDialog("Bilgi","E-devlet bilgi güncelleme talebiniz başarıyla oluşturulmuştur.\nMail adresinize gönderilen adımları takip ederek bilgi güncelleme işlemini tamamlayabilirsiniz.");
                                    // Raising the counter to 2 makes every later click show the
                                    // pending-request message without calling the backend.
                                    counterUpdateInfoRequest++;
                                    btnCertInfoLogin.setDisable(false);
                                    paneChangePinOption.setVisible(false);
                                    paneStart.setVisible(true);
                                    // Perform PKCS11 session logout here
                                    SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
                                    simulateCardDetection();
                                }
                            }
                        }

                    } catch (Exception e) {
                        BaseUtil.printLog(LogType.ERROR, e.getMessage());
                        tokenLog.setMessage(e.getMessage());
                        tokenLog.setLogType("error");
                        addTokenLog();
                        throw new RuntimeException(e);
                    }
                }
            } else {
                showInfoDialog("Bilgi","Bekleyen bir bilgi güncelleme isteğiniz mevcut.");
            }
        }).start();
    }


    /**
     * Finds the pending certificate order for this customer and card and asks the user to confirm
     * renewal or reissue where that applies. It submits the CSR, then polls until the certificate
     * is active, imports it, and completes the order. Returns true only when the certificate was
     * imported and completed.
     */
    private boolean executeImportCertificate(String pin, String csr) {
        // This local Result hides the field of the same name. Polling and completion results never
        // overwrite the Result that other handlers read.
        Result result = null;
        int checkCounter = 0;
        boolean certificateImported = false;
        boolean nearToExpire = false;
        String status = "Issuing";
        // Status texts come from the lang.messages bundle for the default locale, so the keys
        // label.order.checking and label.cert.issuance must exist there.
        final ResourceBundle bundle = ResourceBundle.getBundle("lang.messages", Locale.getDefault());
        try {
            Date now = new Date();
            // Validate user certificate with card
            if (EtugramContext.getSignerCert() != null && now.after(EtugramContext.getSignerCert().getNotAfter())) {
                BaseUtil.printLog(LogType.INFO, "Certificate is expired");
                // A card certificate past its end date marks the flow as expired. One inside the
                // last 90 days only sets nearToExpire, and no certificate means a new card.
                expired = true;
            } else if (EtugramContext.getSignerCert() != null && isCertExpiringSoon(EtugramContext.getSignerCert())) {
                BaseUtil.printLog(LogType.INFO, "Certificate is going to expire soon");
                nearToExpire = true;
            } else {
                BaseUtil.printLog(LogType.INFO, "Certificate is valid");
            }

            // The lookup path depends on the card. For customer 42 and token SN ABC it is
            // /certificates/42/ABC/<caKey> for a valid certificate, /certificates/42/ABC/expired
            // for an expired one, and /certificates/42/empty/empty when the card has no
            // certificate.
            String certReqAPIUrl;
            if (EtugramContext.getSignerCert() != null && !expired) {
                certReqAPIUrl = "/certificates/" + EtugramContext.getCustomerId() + "/" + EtugramContext.getHardTokenSN() + "/" + EtugramContext.getCaKey();
            } else if (EtugramContext.getSignerCert() != null && expired) {
                certReqAPIUrl = "/certificates/" + EtugramContext.getCustomerId() + "/" + EtugramContext.getHardTokenSN() + "/expired";
            } else {
                certReqAPIUrl = "/certificates/" + EtugramContext.getCustomerId() + "/empty/empty";
            }

            Platform.runLater(() -> {
                lblCertIssuerMessage.setText(bundle.getString("label.order.checking"));
            });

            BaseUtil.printLog(LogType.INFO, "Getting draft certificate request from CLM at endpoint: " + certReqAPIUrl);
            CertificateRequest certificateRequest = null;
            Gson gson = new Gson();
            // A response containing "certificate_id" is parsed as a pending order. Any other
            // response is treated as "no order" and parsed further down for its message code.
            String strClmResponse = cmService.fetchDataFromApi(certReqAPIUrl, "GET", null).toString();
            if (strClmResponse.contains("certificate_id")) {
                certificateRequest = gson.fromJson(strClmResponse, CertificateRequest.class);
                String state = certificateRequest.getState();

                // With an expired certificate, renew and reissue are both cleared. An "issue" or
                // "renew" order needs explicit confirmation. A "reissue" order only shows a
                // notice, so continueProcess stays false and the method returns false.
                if (expired) {
                    isRenew = false;
                    isReissue = false;
                    CountDownLatch latch = new CountDownLatch(1);
                    AtomicBoolean continueProcess = new AtomicBoolean(false);
                    if (certificateRequest.getIssueType().equalsIgnoreCase("issue")) {
                        Platform.runLater(() -> {
                            continueProcess.set(showConfirmationDialog("Sertifika Süreniz Bitmiştir", "Sistemde yeni bir e-imza siparişiniz bulunmaktadır. Sertifikayı bu karta yüklemek istediğinize emin misiniz?", "Devam Et", "Hayır"));
                            latch.countDown();
                        });
                        latch.await();
                    } else if (certificateRequest.getIssueType().equalsIgnoreCase("renew")) {
                        Platform.runLater(() -> {
                            continueProcess.set(showConfirmationDialog("Sertifika Süreniz Bitmiştir", "Sistemde yenileme siparişiniz bulunmaktadır. Sertifikayı bu karta yüklemek istediğinize emin misiniz?", "Devam Et", "Hayır"));
                            latch.countDown();
                        });
                        latch.await();
                    } else if (certificateRequest.getIssueType().equalsIgnoreCase("reissue")) {
                        showInfoDialog("ExampleSign", "Sertifikanızın süresi dolmuştur. E-imzanızı kullanabilmeniz için yenileme yapmanız gerekmektedir.");
                    }

                    if (!continueProcess.get()) {
                        btnCertInfoLogin.setDisable(false);
                        return false;
                    }
                } else if (certificateRequest.getIssueType().equalsIgnoreCase("reissue")) {
                    isReissue = true;
                    isRenew = false;
                } else if (certificateRequest.getIssueType().equalsIgnoreCase("renew")) {
                    isRenew = true;
                    isReissue = false;
                } else if (nearToExpire && certificateRequest.getIssueType().equalsIgnoreCase("issue")) {
                    showInfoDialog("Bilgi", "E-imzanızın süresi bitmek üzeredir. \nSorunsuz kullanabilmek için yenileme yapmanız gerekmektedir.");
                    return false;
                }

                // Renew and reissue orders each need their own confirmation. Declining, or closing
                // the dialog, re-enables the login button and returns false with nothing sent.
                if (isRenew || isReissue) {
                    BaseUtil.printLog(LogType.INFO, "Reissue: " + isReissue + " Renew: " + isRenew);
                    AtomicBoolean continueProcess = new AtomicBoolean(false);
                    CountDownLatch latch = new CountDownLatch(1);
                    if (isRenew) {
                        Platform.runLater(() -> {
                            continueProcess.set(showConfirmationDialog("Yenileme Onayı", "Sistemde yenileme siparişiniz bulunmaktadır.\nSertifikanızı bu cihaza yüklemek istediğinize emin misiniz?\n\nYenileme işlemini tamamlamak için \"Devam Et\" butonuna tıklayın.", "Devam Et", "Hayır"));
                            latch.countDown();
                        });
                        latch.await();
                    } else if (isReissue) {
                        Platform.runLater(() -> {
                            continueProcess.set(showConfirmationDialog("Yeniden Üretim Onayı", "Yeniden üretim işleminiz bulunmaktadır. Tamamlamak için \"Devam Et\" butonuna tıklayınız.", "Devam Et", "Hayır"));
                            latch.countDown();
                        });
                        latch.await();
                    }
                    if (!continueProcess.get()) {
                        btnCertInfoLogin.setDisable(false);
                        return false;
                    }
                }

                Platform.runLater(() -> {
                    lblCertIssuerMessage.setText(bundle.getString("label.cert.issuance"));
                });

                // The same DTO is used for submission and for every poll. Only the model's first
                // word is sent, and the old certificate serial is attached only for renewals.
                GetRequestDTO getRequestDTO = new GetRequestDTO();
                BaseUtil.printLog(LogType.INFO, "Sending CSR to CLM for certificate generation");
                getRequestDTO.setCertificateRequestId(certificateRequest.getCertificateId());
                getRequestDTO.setHardTokenSN(EtugramContext.getHardTokenSN());
                getRequestDTO.setHardTokenModel(EtugramContext.getHardTokenModel().split(" ")[0]);
                getRequestDTO.setCsr(csr);
                if (isRenew && EtugramContext.getCaKey() != null && !EtugramContext.getCaKey().isEmpty()) {
                    getRequestDTO.setRenewCertSN(EtugramContext.getCaKey());
                }
                // An order already in the "issued" state skips CSR submission and goes straight to
                // polling.
                if (!state.equalsIgnoreCase("issued")) {
                    CLMResponse clmResponse = (CLMResponse) cmService.fetchDataFromApi("/getrequest", "POST", getRequestDTO);

                    BaseUtil.printLog(LogType.INFO, "CSR sent to CLM");
                    result = clmResponse.getResult();
                    BaseUtil.printLog(LogType.INFO, "Result Status: " + result.getStatus());
                }
                // Polling starts when the submission result reports a status containing
                // "progress", or when the order was already issued. Any other result shows its
                // error text in red on the issuance pane and returns false.
                if ((result != null && result.getStatus() != null && result.getStatus().toLowerCase().contains("progress")) || state.equalsIgnoreCase("issued")) {
                    // Each poll clears the CSR and asks /getcertificate for the status. A status
                    // other than active waits 10 seconds. The loop stops once the status is
                    // active, or when checkCounter passes 15, which is the 16th inactive poll
                    // after about 160 seconds of waiting.
                    while (!status.equalsIgnoreCase("issued")) {
                        checkCounter++;
                        getRequestDTO.setCsr(null);
                        BaseUtil.printLog(LogType.INFO, "Checking certificate issuance status from CLM");
                        CLMResponse clmResponse = (CLMResponse) cmService.fetchDataFromApi("/getcertificate", "POST", getRequestDTO);
                        result = clmResponse.getResult();
                        if (result.getStatus().equalsIgnoreCase("active")) {
                            status = "issued";
                            BaseUtil.printLog(LogType.INFO, "Importing certificate into card");
                            // When the card rejects the import, status is already "issued" so the
                            // loop ends, but certificateImported stays false and the method
                            // returns false.
                            boolean certImported = SecurityUtil.importToCard(result.getCertificateB64(), pin, newActivation);
                            if (certImported) {
                                // A new activation asks the user for a four-digit PIN and replaces
                                // the current card PIN with it, logging in first if the session is
                                // not logged in.
                                if (newActivation) {
                                    AtomicReference<String> newPIN = new AtomicReference<>();
                                    CountDownLatch latch = new CountDownLatch(1);
                                    Platform.runLater(() -> {
                                        newPIN.set(showPinDialog());
                                        latch.countDown();
                                    });
                                    latch.await();
                                    if (!EtugramContext.isLogged()) {
                                        SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), pin.toCharArray(), true);
                                    }
                                    SecurityUtil.changePIN(pin, newPIN.get(), EtugramContext.getPkcs11Session());
                                }

                                BaseUtil.printLog(LogType.INFO, "Completing the request by calling CM Service");
                                // The order is completed only after a successful import, and
                                // certificateImported is set even if the completion result reports
                                // a problem, because only its code and message are logged.
                                clmResponse = (CLMResponse) cmService.fetchDataFromApi("/completerequest/" + getRequestDTO.getCertificateRequestId(), "POST", new CompleteRequestDTO());
                                result = clmResponse.getResult();
                                BaseUtil.printLog(LogType.INFO, "ResultCode: " + result.getResultCode());
                                BaseUtil.printLog(LogType.INFO, "Message: " + result.getMessage());
                                certificateImported = true;
                            }
                        } else {
                            BaseUtil.printLog(LogType.INFO, "Status returned by CLM: " + result.getStatus());
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                BaseUtil.printLog(LogType.ERROR, e.getMessage());
                                tokenLog.setMessage(e.getMessage());
                                tokenLog.setLogType("error");
                                addTokenLog();
                            }
                            if (checkCounter > 15) {
                                break;
                            }
                        }
                    }
                } else {
                    Result finalResult = result;
                    Platform.runLater(() -> {
                        lblCertIssuerMessage.setText(finalResult.getError());
                        lblCertIssuerMessage.setTextFill(Color.RED);
                    });
                }
            } else {
                // With no pending order, the message code and the state of the card's certificate
                // choose which message the user sees. The method then returns to the start pane
                // and reports false.
                BaseUtil.printLog(LogType.INFO, "There is no pending order available to process");

                CLMResponse clmResponse = gson.fromJson(strClmResponse, CLMResponse.class);
                String dialogMessage;
                if (EtugramContext.getSignerCert() != null) {
                    // A certificate that is not near expiry with no_process, card_not_empty or
                    // wrong_card_for_reissue means the card is ready. One near expiry with
                    // card_not_empty or no_process means renewal is needed. no_valid_certificate
                    // with an expired certificate means renewal is required. Anything else means
                    // the order is not ready.
                    if (!isCertExpiringSoon(EtugramContext.getSignerCert()) && (clmResponse.getMessageCode().equalsIgnoreCase("no_process") ||
                            clmResponse.getMessageCode().equalsIgnoreCase("card_not_empty") ||
                            clmResponse.getMessageCode().equalsIgnoreCase("wrong_card_for_reissue"))) {
                        BaseUtil.printLog(LogType.INFO, "There is not request and certificate is validity is more than 90 days");
                        dialogMessage = "E-imzanız kullanıma hazırdır. Uygulamayı kapatarak e-imza işlemlerinizi gerçekleştirebilirsiniz.";
                    } else if (isCertExpiringSoon(EtugramContext.getSignerCert()) &&
                            (clmResponse.getMessageCode().equalsIgnoreCase("card_not_empty") || clmResponse.getMessageCode().equalsIgnoreCase("no_process"))) {
                        BaseUtil.printLog(LogType.INFO, "There is reissue request and certificate is going to expire");
                        dialogMessage = "Sertifikanızın süresi dolmak üzeredir. E-imzanızı sorunsuz kullanabilmeniz için yenileme yapmanız gerekmektedir.";
                    } else if (clmResponse.getMessageCode().equalsIgnoreCase("no_valid_certificate") && expired) {
                        BaseUtil.printLog(LogType.INFO, "Certificate is expired and there is reissue request");
                        dialogMessage = "Sertifikanızın süresi dolmuştur. E-imzanızı kullanabilmeniz için yenileme yapmanız gerekmektedir.";
                        btnCertInfoLogin.setDisable(false);
                    } else {
                        dialogMessage = "Siparişiniz aktivasyon aşamasında değildir.\nSiparişinizi veya e-devlet kimlik doğrulamasını\ntamamladığınızdan emin olunuz.";
                    }
                } else {
                    dialogMessage = "Siparişiniz aktivasyon aşamasında değildir.\nSiparişinizi veya e-devlet kimlik doğrulamasını\ntamamladığınızdan emin olunuz.";
                }

                // The chosen message is shown and this worker waits for the user before switching
                // to the start pane.
                CountDownLatch latch = new CountDownLatch(1);
                Platform.runLater(() -> {
                    ButtonType okButton = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("ExampleSign");
                    alert.setHeaderText(null);
                    alert.setContentText(dialogMessage);
                    alert.getButtonTypes().setAll(okButton);
                    alert.showAndWait();
                    latch.countDown();
                });
                latch.await();

                paneCertIssue.setVisible(false);
                paneStart.setVisible(true);
            }
        } catch (Exception ex) {
            BaseUtil.printLog(LogType.ERROR, ex.getMessage());
            tokenLog.setMessage(ex.getMessage());
            tokenLog.setLogType("error");
            addTokenLog();
            showErrorDialog("Bilgi", newActivation ? ex.getMessage() : "İç Sunucu Hatası");
        }
        return certificateImported;
    }

    /**
     * True when the certificate ends less than 90 days from now, which includes any certificate
     * that has already expired, because the difference is then negative.
     */
    public boolean isCertExpiringSoon(X509Certificate cert) {
        Date expiryDate = cert.getNotAfter();
        Date now = new Date();
        // The long suffix keeps the product in 64 bits. 90 × 24 × 60 × 60 × 1000 is 7,776,000,000,
        // which would overflow an int.
        long ninetyDaysInMillis = 90L * 24 * 60 * 60 * 1000L; // 90 days in milliseconds
        return (expiryDate.getTime() - now.getTime()) < ninetyDaysInMillis;
    }

    /**
     * Gives a card that the backend does not know a random PIN and PUK and registers them. It
     * falls back to the default PUK when the default PIN login fails. It also sets cardPIN to the
     * new PIN for the login that follows in showCertIssuancePane.
     */
    private void registerOldCardWithCLM() throws Exception {
        CardRequest cardRequest = new CardRequest();
        cardRequest.setHardTokenSN(EtugramContext.getHardTokenSN().trim());
        cardRequest.setCardBrand(EtugramContext.getCardTypeName());
        cardRequest.setCardVersion(EtugramContext.getHardTokenModel().trim());
        // Reader brand and version are split from the terminal name at the first space, the same
        // way simulateCardDetection splits it.
        cardRequest.setReaderBrand(EtugramContext.getTerminalName().split(" ")[0]);

        String cardPin;
        String defaultPUK;
        if (EtugramContext.getCardType() == 0) {
            cardPin = "99999";
            defaultPUK = "99999";
        } else {
            cardPin = "12345";
            defaultPUK = "12345";
        }

        Random random = new SecureRandom();
        int randomNumber = random.nextInt(9000) + 1000;
        BaseUtil.printLog(LogType.INFO, "Random number generated for transaction");
        String newPIN = String.valueOf(randomNumber);
        // If the default PIN is rejected, the default PUK login is tried with false as the last
        // argument. The PIN is then reset to the default through initializePin, and the default
        // PIN login is retried. A failed PUK login is rethrown and stops registration.
        if (!EtugramContext.isLogged()) {
            // Perform the initial login attempt with the default PIN.
            try {
                SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPin.toCharArray(), true);
            } catch (EtugramCardException ex) {
                BaseUtil.printLog(LogType.ERROR, ex.getMessage());
                BaseUtil.printLog(LogType.INFO, "Error occurred while login using default PIN, now using default PUK to login");

                // If the first login fails, attempt to log in with the provided PUK.
                try {
                    SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), defaultPUK.toCharArray(), false);
                } catch (EtugramCardException e) {
                    BaseUtil.printLog(LogType.ERROR, e.getMessage());
                    BaseUtil.printLog(LogType.INFO, "Error occurred with default PUK login, terminating the process");
                    throw e;
                }

                // After a successful PUK login, initialize the card's PIN to the default.
                BaseUtil.printLog(LogType.INFO, "Initializing PIN to default using Default PUK");
                SecurityUtil.initializePin(defaultPUK, cardPin);

                // Now that the PIN is initialized, attempt to log in again with the default PIN.
                BaseUtil.printLog(LogType.INFO, "Login using default PIN");
                SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), cardPin.toCharArray(), true);
            }
        }

        BaseUtil.printLog(LogType.INFO, "Changing default PIN to new random PIN");
        // The default PIN is changed to a four-digit value from 1000 to 9999. cardPIN is updated
        // at once, so a failure in any later step still leaves the caller holding the card's
        // actual PIN.
        SecurityUtil.changePIN(cardPin, newPIN, EtugramContext.getPkcs11Session());
        cardRequest.setPin(newPIN);
        cardPIN = newPIN;
        // Logging in with the new PIN and then out again confirms the change. A failure here is
        // only logged as an already-open session.
        try {
            BaseUtil.printLog(LogType.INFO, "Login using new defined PIN");
            SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), newPIN.toCharArray(), true);
            SecurityUtil.logoutSession(EtugramContext.getPkcs11Session());
        } catch (Exception ex) {
            BaseUtil.printLog(LogType.INFO, "User is already logged in");
        }

        BaseUtil.printLog(LogType.INFO, "Changing default PUK");
        randomNumber = random.nextInt(900000) + 100000;
        BaseUtil.printLog(LogType.INFO, "Random number generated for next transaction");
        String newPUK = String.valueOf(randomNumber);

        // The PUK change needs the default PUK login. If that login fails, the exception
        // propagates and the card is left with the new PIN but the default PUK.
        try {
            BaseUtil.printLog(LogType.INFO, "Login using default PUK");
            SecurityUtil.loginSession(EtugramContext.getPkcs11Session(), defaultPUK.toCharArray(), false);
        } catch (EtugramCardException e) {
            BaseUtil.printLog(LogType.ERROR, e.getMessage());
            BaseUtil.printLog(LogType.INFO, "Error occurred during login with default PUK, terminating the process");
            throw e;
        }

        SecurityUtil.changePuk(defaultPUK, newPUK);
        BaseUtil.printLog(LogType.INFO, "New PUK has been defined");
        cardRequest.setPuk(newPUK);
        BaseUtil.printLog(LogType.INFO, "PIN and PUK has been changed");
        cardRequest.setReaderVersion(EtugramContext.getTerminalName().substring(EtugramContext.getTerminalName().indexOf(' ') + 1));
        BaseUtil.printLog(LogType.INFO, "Sending request to CLM to register the card");
        // Registration gets the call as a supplier together with the new and default codes. Its
        // Result replaces the shared field.
        result = SecurityUtil.registerCodes(() -> (CLMResponse) cmService.fetchDataFromApi("/registercard", "POST", cardRequest),
                newPIN, cardPin, newPUK, defaultPUK);
        BaseUtil.printLog(LogType.INFO, "Result code: " + result.getResultCode());
    }

    /**
     * Ends the backend session. Any failure is only logged, so the caller is never interrupted.
     */
    public void logout() {
        try {
            cmService.fetchDataFromApi("/hi/logout", "POST", null);
        } catch (Exception ex) {
            BaseUtil.printLog(LogType.ERROR, ex.getMessage());
        }
    }

    /**
     * Sends the shared tokenLog as it currently stands. A failure is only logged, so error paths
     * that call this keep going.
     */
    private void addTokenLog() {
        try {
            cmService.fetchDataFromApi("/sethardtokenlog", "POST", tokenLog);
        } catch (Exception ex) {
            BaseUtil.printLog(LogType.ERROR, ex.getMessage());
        }
    }

    /**
     * Must run on the FX thread. Returns true only when the first button is pressed; closing the
     * dialog or pressing the second button gives false.
     */
    public boolean showConfirmationDialog(String title, String message, String okBtn, String cancelBtn) {
        ButtonType continueButton = new ButtonType(okBtn, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType(cancelBtn, ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getButtonTypes().setAll(continueButton, cancelButton);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == continueButton) {
            return true;
        }
        return false;
    }

    /**
     * Always shows the fixed title, text and two buttons defined here. Returns true only for the
     * first button.
     */
    private boolean showOptionDialog(String title, String message, String btnOk, String btnCancel) {
        ButtonType continueButton = new ButtonType("Başa Dön", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("Uygulamadan Çıkış", ButtonBar.ButtonData.CANCEL_CLOSE);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Yenileme Onayı");
        alert.setHeaderText(null);
        alert.setContentText("E-imzanız kullanıma hazırdır. Uygulamayı kapatarak e-imza işlemlerinizi gerçekleştirebilirsiniz");
        alert.getButtonTypes().setAll(continueButton, cancelButton);

        Optional<ButtonType> userOption = alert.showAndWait();
        // If button is pressed then return true otherwise false
        if (userOption.isPresent() && userOption.get() == continueButton) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocks the caller until the user closes the dialog, so call it only from a worker thread. On
     * the FX thread, the await would block the very thread that must run the dialog.
     */
    private void showInfoDialog(String title, String message) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            ButtonType okButton = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.getButtonTypes().setAll(okButton);
            alert.showAndWait();
            countDownLatch.countDown();
        });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same blocking pattern as showInfoDialog, with the alert's default button. It must not be
     * called on the FX thread.
     */
    private void showErrorDialog(String title, String message) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
            countDownLatch.countDown();
        });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Must run on the FX thread. Collects a four-digit PIN entered twice and blocks until OK is
     * pressed. The window cannot be closed, and the button only enables when both fields hold the
     * same four digits.
     */
    private String showPinDialog() {
        // Create a Dialog
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("E-imza pininizi belirleyiniz");
        dialog.setHeaderText(null);

        // Set the button types
        ButtonType okButtonType = new ButtonType("Tamam", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType);

        // Create GridPane for layout
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));

        PasswordField pinField = new PasswordField();
        pinField.setPromptText("4 haneli rakam giriniz");
        pinField.setPrefWidth(150);

        // Restrict input to numeric only using TextFormatter
        pinField.setTextFormatter(new TextFormatter<>(change -> {
            // Any edit that would leave a non-digit in the field is rejected by returning null. An
            // empty field is allowed, because \d* matches the empty string.
            return (change.getControlNewText().matches("\\d*")) ? change : null;
        }));

        PasswordField confirmPinField = new PasswordField();
        confirmPinField.setPromptText("4 haneyi onaylayın");
        confirmPinField.setPrefWidth(150);

        // Restrict input to numeric only using TextFormatter
        confirmPinField.setTextFormatter(new TextFormatter<>(change -> {
            return (change.getControlNewText().matches("\\d*")) ? change : null;
        }));

        grid.add(new Label("4 haneli rakam giriniz"), 0, 0);
        grid.add(pinField, 1, 0);
        grid.add(new Label("4 haneyi onaylayın"), 0, 1);
        grid.add(confirmPinField, 1, 1);

        // Set grid layout in dialog
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefWidth(350); // Adjust width if necessary

        // Prevent the dialog from being closed
        Platform.runLater(() -> {
            // Deferred with runLater because the dialog pane has no scene or window until
            // showAndWait has displayed it. Consuming the close request removes the window's close
            // button as a way out.
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.setOnCloseRequest(event -> event.consume()); // Prevent close
        });

        // Validate the inputs and enable/disable the OK button
        Button okButton = (Button) dialog.getDialogPane().lookupButton(okButtonType);
        // The button starts disabled, and each field's listener checks both fields. 1234 in both
        // enables it, while 123 and 123, or 1234 and 1235, keep it disabled.
        okButton.setDisable(true); // Disable OK button initially

        pinField.textProperty().addListener((observable, oldVal, newVal) -> {
            okButton.setDisable(newVal.length() != 4 || !newVal.equals(confirmPinField.getText()));
        });

        confirmPinField.textProperty().addListener((observable, oldVal, newVal) -> {
            okButton.setDisable(newVal.length() != 4 || !newVal.equals(pinField.getText()));
        });

        // Show the dialog and wait for the response
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == okButtonType) {
            System.out.println("User entered PIN");
        }

        // Returns the field text whatever the dialog result. OK can only be pressed with a valid
        // matching PIN, which is the only exit.
        return pinField.getText();
    }

    /**
     * Must run on the FX thread. Returns the security code only after the card accepts it through
     * SecurityUtil.checkPuk. It returns null on cancel. A rejected code keeps the dialog open with
     * a red border and a shake.
     */
    private String showPUKDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Güvenlik kodunuzu girin");
        dialog.setHeaderText(null);

        // Remove the default footer buttons
        dialog.getDialogPane().getButtonTypes().clear();

        // Create GridPane for the layout
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        grid.setPadding(new Insets(10, 10, 10, 10));

        // Error label above the PIN field (initially hidden)
        Label errorLabel = new Label("Güvenlik kodu hatalı!");
        errorLabel.setStyle("-fx-text-fill: red;");
        errorLabel.setVisible(false);  // Hide initially

        PasswordField pinField = new PasswordField();
        pinField.setPromptText("Kodunuzu girin");
        pinField.setPrefWidth(150);

        // Restrict input to numeric only
        pinField.setTextFormatter(new TextFormatter<>(change ->
                (change.getControlNewText().matches("\\d*")) ? change : null));

        // Add validation label and text field to grid
        grid.add(errorLabel, 1, 0);  // Error label above PIN field
        grid.add(new Label("Güvenlik kodu :"), 0, 1);  // Align labels left
        grid.add(pinField, 1, 1);

        // Create buttons
        Button btnCancel = new Button("İptal");
        Button btnOk = new Button("Tamam");
        btnOk.setDisable(true); // Default disabled

        // Create button layout
        HBox buttonBox = new HBox(10, btnCancel, btnOk);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        // Add buttons to the grid
        grid.add(buttonBox, 1, 2);

        // Enable OK button only when input is valid
        pinField.textProperty().addListener((observable, oldVal, newVal) -> {
            // OK enables as soon as the trimmed text is not empty. Typing clears any earlier error
            // styling.
            btnOk.setDisable(newVal.trim().isEmpty());  // Enable if not empty
            if (!newVal.trim().isEmpty()) {
                pinField.setStyle("");  // Reset style when typing
                errorLabel.setVisible(false);  // Hide error label
            }
        });

        // Set grid layout in dialog
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefWidth(350);

        // Prevent the dialog from being closed
        Platform.runLater(() -> {
            // Consuming the close request means only the two custom buttons can end the dialog,
            // and each sets a result before closing.
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.setOnCloseRequest(event -> event.consume());  // Prevent close
        });

        // A one-element array lets the OK handler lambda store the accepted code for the return
        // statement below.
        final String[] userInput = new String[1];  // To hold user input

        // Handle OK Button Click: the card itself checks the code
        btnOk.setOnAction(event -> {
            // The card checks the code each time OK is pressed. Only an accepted code is stored,
            // and it sets the OK result.
            if (SecurityUtil.checkPuk(pinField.getText())) {
                userInput[0] = pinField.getText();  // Valid PIN
                dialog.setResult(ButtonType.OK);
                dialog.close();  // Close dialog on success
            } else {
                // If PIN is invalid, highlight field and show error message
                pinField.setStyle("-fx-border-color: red;");
                errorLabel.setVisible(true);  // Show error label

                // Shake the field for visual feedback
                shakeNode(pinField);

                // Dialog remains open if error occurs
            }
        });

        // Handle Cancel Button Click
        btnCancel.setOnAction(event -> {
            dialog.setResult(ButtonType.CANCEL);
            dialog.close();
        });

        // Show dialog and handle result
        Optional<ButtonType> result = dialog.showAndWait();

        // userInput is filled only when checkPuk succeeded, so OK always comes with a code, and
        // Cancel returns null.
        return (result.isPresent() && (result.get() == ButtonType.OK) ? userInput[0] : null);  // Return user input if OK, else null
    }

    // Success dialog box
    private void showSuccessDialog() {
        // Create custom dialog
        Stage dialogStage = new Stage();
        dialogStage.setTitle("Başarılı");
        // Application-modal, so the other windows ignore input until OK closes this stage.
        dialogStage.initModality(Modality.APPLICATION_MODAL);  // Blocks main window until closed

        // Success message
        Label messageLabel = new Label("Aktivasyon işleminiz başarıyla tamamlanmıştır");
        messageLabel.setStyle("-fx-font-size: 14px; -fx-text-alignment: center;");

        // Custom "TAMAM" button
        Button okButton = new Button("TAMAM");
        okButton.setStyle("-fx-background-color: green; -fx-text-fill: white; -fx-font-weight: bold; -fx-border-radius: 10; -fx-padding: 10px;");
        okButton.setMinWidth(120);
        okButton.setOnAction(event -> dialogStage.close());  // Close dialog on button click

        // Layout for dialog content
        VBox vbox = new VBox(20);
        vbox.setAlignment(Pos.CENTER);
        vbox.getChildren().addAll(messageLabel, okButton);

        // Set dialog size and content
        Scene scene = new Scene(vbox, 400, 150);
        dialogStage.setScene(scene);

        // Show dialog
        dialogStage.showAndWait();
    }

    /**
     * Static and must run on the FX thread. It shows owner, validity dates and serial in a
     * two-column grid. Its only button ends the whole process with status 0.
     */
    public static void showCertificateDialog(String cn, String startD, String endD, String serialNum) {
        // Create a new stage for the dialog
        Stage dialogStage = new Stage();
        dialogStage.setTitle("Sertifika Bilgisi");
        dialogStage.initModality(Modality.APPLICATION_MODAL);  // Modal dialog blocks the main window

        // Create labels and values for certificate details
        BorderPane borderPane = new BorderPane();
        borderPane.setStyle("-fx-padding: 10;");
        Label ownerLabel = new Label("Sertifika Sahibi");
        Label ownerName = new Label(cn);
        Label startDateLabel = new Label("Başlangıç Tarihi");
        Label startDate = new Label(startD);
        Label endDateLabel = new Label("Bitiş Tarihi");
        Label endDate = new Label(endD);
        Label serialNumberLabel = new Label("Sertifika Seri No");
        Label serialNumber = new Label(serialNum);

        // Format the labels
        ownerLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        startDateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        endDateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        serialNumberLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Set as max width to allow wrapping
        ownerLabel.setMaxWidth(Double.MAX_VALUE);
        startDateLabel.setMaxWidth(Double.MAX_VALUE);
        endDateLabel.setMaxWidth(Double.MAX_VALUE);
        serialNumberLabel.setMaxWidth(Double.MAX_VALUE);

        // Enable text wrapping for longer texts
        ownerLabel.setWrapText(true);
        startDateLabel.setWrapText(true);
        endDateLabel.setWrapText(true);
        serialNumberLabel.setWrapText(true);
        // Only the serial value wraps and is capped at 300 px, so a long serial breaks across
        // lines instead of widening the window.
        serialNumber.setWrapText(true);

        serialNumber.setMaxWidth(300);  // Set a reasonable max width for wrapping

        // Success message
        Label statusLabel = new Label("E-imzanız kullanıma hazırdır.");

        // Style to make the success message visible
        statusLabel.setStyle("-fx-text-fill: green; -fx-font-size: 18px; -fx-font-weight: bold;");

        // Create "UYGULAMAYI KAPAT" button
        Button closeButton = new Button("UYGULAMAYI KAPAT");
        closeButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-weight: bold; -fx-border-radius: 10; -fx-padding: 10px;");
        closeButton.setMinWidth(200);  // Set button width

        // Event handler to close the app and exit
        closeButton.setOnAction(event -> {
            // Exits the JVM directly, so no logout or other cleanup from this class runs.
            System.exit(0);  // Exit the application
        });

        // Create a GridPane to align labels and values
        GridPane grid = new GridPane();
        grid.setVgap(10);
        grid.setHgap(20);
        grid.setPadding(new Insets(10));

        // Set column constraints to allow wrapping and proper column expansion
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(150);  // Labels column width
        col1.setHgrow(Priority.ALWAYS);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);  // Allow values to expand and wrap

        grid.getColumnConstraints().addAll(col1, col2);

        // Add labels and values to the grid
        grid.add(ownerLabel, 0, 0);
        grid.add(ownerName, 1, 0);
        grid.add(startDateLabel, 0, 1);
        grid.add(startDate, 1, 1);
        grid.add(endDateLabel, 0, 2);
        grid.add(endDate, 1, 2);
        grid.add(serialNumberLabel, 0, 3);
        grid.add(serialNumber, 1, 3);

        // Create a VBox to stack the GridPane and status message
        VBox vbox = new VBox(15);
        vbox.setAlignment(Pos.CENTER_LEFT);
        vbox.getChildren().addAll(grid, statusLabel);

        // Create HBox for closeButton to occupy the bottom row and center align it
        HBox buttonContainer = new HBox();
        buttonContainer.setAlignment(Pos.CENTER);  // Center the button
        buttonContainer.setPadding(new Insets(15, 0, 0, 0));  // Set top padding for spacing
        buttonContainer.getChildren().add(closeButton);  // Add the button

        // Add the VBox and buttonContainer to the BorderPane
        borderPane.setCenter(vbox);  // Main content
        borderPane.setBottom(buttonContainer);  // Move button to the bottom
        BorderPane.setAlignment(buttonContainer, Pos.CENTER);  // Align center

        // Set up the scene and stage
        Scene scene = new Scene(borderPane, 500, 300);  // Adjust the scene size
        dialogStage.setScene(scene);

        // Show the dialog
        dialogStage.showAndWait();
    }

    /**
     * Must run on the FX thread. Returns "tc,email" once a valid email is entered, or null when
     * the window is closed. The TC comes from EtugramContext and cannot be edited.
     */
    private String showUpdateInfoDialog() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Bilgi Güncelleme");
        Platform.runLater(() -> {
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            // Setting a null result on close makes showAndWait return an empty Optional, which the
            // caller treats as cancel.
            stage.setOnCloseRequest(event -> {
                dialog.setResult(null);  // Set default result before closing
            });
        });

        // Create UI Layout
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(20, 20, 20, 20));

        // Labels and Fields
        Label lblMessage = new Label("Bilgi güncelleme talebi oluşturmak için mail adresi giriniz");
        lblMessage.setWrapText(true);
        lblMessage.setTextAlignment(TextAlignment.CENTER);
        lblMessage.setStyle("-fx-font-size: 14px;");

        Label lblTC = new Label("TC/Pasaport No:");
        lblTC.setStyle("-fx-font-size: 14px;");
        TextField txtTC = new TextField();
        txtTC.setPromptText("TC kimlik no giriniz");
        txtTC.setPrefWidth(200);
        txtTC.setText(EtugramContext.getTcNumber());
        txtTC.setDisable(true);

        Label lblEmail = new Label("E-posta:");
        lblEmail.setStyle("-fx-font-size: 14px;");
        TextField txtEmail = new TextField();
        txtEmail.setPromptText("E-posta adresinizi giriniz");
        txtEmail.setPrefWidth(200);

        Label lblError = new Label("Lütfen geçerli bir mail adresi giriniz.");
        lblError.setStyle("-fx-text-fill: red;");
        lblError.setVisible(false);  // Hidden by default

        // Button
        Button btnNext = new Button("İleri Git");
        btnNext.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white;");
        btnNext.setMinWidth(80);

        // Button action
        btnNext.setOnAction(event -> {
            String tcNumber = txtTC.getText();
            String email = txtEmail.getText();
            // The pattern needs at least one allowed character on each side of a single @, with
            // letters, digits and + _ . - before it and letters, digits, dots and hyphens after
            // it. Commas are never allowed, which keeps the "tc,email" split unambiguous.
            String emailRegex = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$";

            Pattern pattern = Pattern.compile(emailRegex);

            // Validate email using regex
            if (email == null || !pattern.matcher(email).matches()) {
                lblError.setVisible(true);
                txtEmail.setStyle("-fx-border-color: red;");
                shakeNode(txtEmail);  // Shake effect for visual feedback
            } else {
                // The result joins TC and email with a comma, which showUpdateInfoPane splits on.
                // An invalid email instead shows the error and keeps the dialog open.
                dialog.setResult(tcNumber + "," + email);  // Return TC number and email to the caller
                dialog.close();
            }
        });

        HBox buttonBox = new HBox(btnNext);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        // Add elements to the grid
        grid.add(lblMessage, 0, 0, 2, 1);
        grid.add(lblTC, 0, 1);
        grid.add(txtTC, 1, 1);
        grid.add(lblEmail, 0, 2);
        grid.add(txtEmail, 1, 2);
        grid.add(lblError, 1, 3);
        grid.add(buttonBox, 1, 4);

        dialog.getDialogPane().setContent(grid);

        // Show the dialog and wait for user input
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(value -> System.out.println("Dialog closed with value: " + value));

        return result.orElse(null);  // Return the value or null if dialog was closed without input
    }
}
