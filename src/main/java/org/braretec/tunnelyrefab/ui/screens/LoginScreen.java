/*
 * Builds and drives a sign-in screen with three layouts chosen by the uiMode string: a main menu
 * with Microsoft and email options, an email/password form, and a password-reset form. Mode
 * buttons set uiMode, clear the status text and call method_41843, while method_25426 adds the
 * widgets for whichever mode is set and stores label positions that method_25394 reads back when
 * drawing. Each network request runs on its own named thread and passes its outcome to
 * field_22787.execute, where statusMessage, statusColor and isLoading are updated for the drawing
 * code. Both login paths check the Terms of Service version from a bundled JSON resource, record
 * the accepted version after success, and end in createProfileAndReturn, which picks
 * TunnelyMainScreen or UsernameSelectionScreen depending on whether the stored profile has a
 * minecraft_name.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.OAuthHelper;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

/**
 * Main entry screen with Microsoft OAuth and email/password options.
 * After authentication, checks for username and shows username selection if needed.
 */
public class LoginScreen extends class_437 {
    /**
     * Screen given to the constructor; it is passed to method_1507 by the Back button and by
     * method_25419, and it becomes the parent of the screen opened after a successful login.
     */
    private final class_437 parent;

    /**
     * Reassigned by both the email form and the reset form, so the handlers always read the box
     * built for the current mode.
     */
    private class_342 emailBox;
    /**
     * Only the email form builds this box; the handlers that read it are reachable only from that
     * form's buttons.
     */
    private class_342 passwordBox;

    /**
     * An empty message draws nothing; colours are plain RGB values passed through ColorUtil.opaque
     * when drawn.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * Set before background work starts and cleared in the posted callback; while it is true, the
     * handlers return at once, so repeated clicks start no second request.
     */
    private boolean isLoading = false;
    /**
     * Any value other than these three makes method_25426 add no widgets and method_25394 draw
     * only the title and status.
     */
    private String uiMode = "main"; // "main", "email", or "reset"

    /**
     * Written by the form init methods and read by method_25394 so each label is drawn 24 pixels
     * above its input; the reset form overwrites only emailLabelY.
     */
    private int formStartY;
    private int emailLabelY;
    private int emailInputY;
    private int passwordLabelY;
    private int passwordInputY;

    public LoginScreen(class_437 parent) {
        super(class_2561.method_43470("Tunnely - Login"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        method_37067();

        if (uiMode.equals("main")) {
            initMainMenu();
        } else if (uiMode.equals("email")) {
            initEmailPasswordForm();
        } else if (uiMode.equals("reset")) {
            initPasswordResetForm();
        }
    }

    private void initMainMenu() {
        // Capped at 280 pixels with a 20-pixel margin on each side on narrow screens: a width of
        // 200 gives 160, and columnX = 100 - 80 = 20.
        int buttonWidth = Math.min(280, field_22789 - 40);
        int buttonHeight = 30;
        int columnX = field_22789 / 2 - buttonWidth / 2;

        // Vertical space reserved for the sign-in options
        int availableHeight = field_22790 - 120; // Leave space for title and footer
        int totalContentHeight = 170;
        // Centres the 170-pixel block below a 70-pixel header, never less than 10 pixels lower:
        // height 360 gives (240 - 170) / 2 = 35 and startY 105, while height 250 gives -20,
        // clamped to 10, so startY is 80. method_25394 repeats this formula to place the divider,
        // so both must change together.
        int startY = 70 + Math.max(10, (availableHeight - totalContentHeight) / 2);

        // Microsoft OAuth button
        method_37063(class_4185.method_46430(
                class_2561.method_43470("🔷 Sign in with Microsoft"),
                button -> handleMicrosoftLogin()
        ).method_46434(columnX, startY, buttonWidth, buttonHeight).method_46431());

        // Email/Password button
        method_37063(class_4185.method_46430(
                class_2561.method_43470("✉ Sign in with Email"),
                button -> {
                    // The same three steps make up every mode switch: set uiMode, clear the old
                    // status, then call method_41843.
                    uiMode = "email";
                    statusMessage = "";
                    method_41843();
                }
        ).method_46434(columnX, startY + 70, buttonWidth, buttonHeight).method_46431());

        // Back button
        method_37063(class_4185.method_46430(
                class_2561.method_43470("← Back"),
                button -> field_22787.method_1507(parent)
        ).method_46434(columnX, field_22790 - 30, buttonWidth, 20).method_46431());
    }

    private void initEmailPasswordForm() {
        // Capped at 300 pixels with a 30-pixel margin on each side.
        int inputWidth = Math.min(300, field_22789 - 60);
        int inputHeight = 20;
        int columnX = field_22789 / 2 - inputWidth / 2;

        // Layout constants
        int titleHeight = 60;
        int labelHeight = 12;
        int labelGap = 12; // Gap between label and input
        int inputToInputGap = 30; // Gap between email input and password label
        int buttonHeight = 20;
        int buttonGap = 8;
        int bottomMargin = 30;
        int statusMargin = 60;

        // Calculate total form height
        int totalFormHeight = labelHeight + labelGap + inputHeight +  // Email
                inputToInputGap + labelHeight + labelGap + inputHeight +  // Password
                buttonGap + buttonHeight +  // Login/Register row
                buttonGap + buttonHeight +  // Reset row
                buttonGap + buttonHeight;   // OAuth row

        // Calculate available space
        int availableHeight = field_22790 - titleHeight - bottomMargin - statusMargin;

        // If form doesn't fit, use minimal spacing from top
        if (totalFormHeight > availableHeight) {
            // The full form is 44 + 74 + 3 × 28 = 202 pixels, and the available height is screen
            // height minus 150. Height 400 leaves 250, so the form is centred at 60 + 24 = 84;
            // height 300 leaves 150, so it starts at 70 and may run into the status area.
            formStartY = titleHeight + 10; // Start right after title
        } else {
            // Center the form vertically
            formStartY = titleHeight + (availableHeight - totalFormHeight) / 2;
        }

        emailLabelY = formStartY;
        emailInputY = emailLabelY + labelHeight + labelGap;

        // Email input
        emailBox = new class_342(field_22793, columnX, emailInputY, inputWidth, inputHeight,
                class_2561.method_43470("Email"));
        emailBox.method_1880(100);
        emailBox.method_47404(class_2561.method_43470("Enter your email"));
        method_37063(emailBox);

        // With formStartY 84, the email input sits at 108, the password label at 158, the password
        // input at 182 and the Login/Register row at 210.
        passwordLabelY = emailInputY + inputHeight + inputToInputGap;
        passwordInputY = passwordLabelY + labelHeight + labelGap;

        // Password input
        passwordBox = new class_342(field_22793, columnX, passwordInputY, inputWidth, inputHeight,
                class_2561.method_43470("Password"));
        passwordBox.method_1880(100);
        passwordBox.method_47404(class_2561.method_43470("Enter your password"));
        method_37063(passwordBox);

        // Login/Register buttons
        int buttonY = passwordInputY + inputHeight + buttonGap;
        // Two buttons share the row with an 8-pixel gap. A width of 300 gives two 146-pixel
        // buttons, and the second starts at columnX + 154.
        int halfWidth = (inputWidth - 8) / 2;

        // Login and Register share one row; the later rows span the full input width.
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Login"),
                button -> handleLogin()
        ).method_46434(columnX, buttonY, halfWidth, buttonHeight).method_46431());

        method_37063(class_4185.method_46430(
                class_2561.method_43470("Register"),
                button -> handleRegister()
        ).method_46434(columnX + halfWidth + 8, buttonY, halfWidth, buttonHeight).method_46431());

        // Forgot Password button
        buttonY += buttonHeight + buttonGap;
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Forgot Password?"),
                button -> {
                    uiMode = "reset";
                    statusMessage = "";
                    method_41843();
                }
        ).method_46434(columnX, buttonY, inputWidth, buttonHeight).method_46431());

        // Back to OAuth button
        buttonY += buttonHeight + buttonGap;
        method_37063(class_4185.method_46430(
                class_2561.method_43470("← Other Sign-In Options"),
                button -> {
                    uiMode = "main";
                    statusMessage = "";
                    method_41843();
                }
        ).method_46434(columnX, buttonY, inputWidth, buttonHeight).method_46431());
    }

    private void handleMicrosoftLogin() {
        // Ignores clicks while any request is still pending.
        if (isLoading) return;

        isLoading = true;
        statusMessage = "Opening browser for Microsoft login...";
        statusColor = 0xFFFF00;

        // startMicrosoftOAuth returns a future, and get() blocks only this worker thread. A failed
        // or interrupted wait ends in the catch below, which shows the exception message.
        new Thread(() -> {
            try {
                OAuthHelper oauthHelper = new OAuthHelper();
                var futureResult = oauthHelper.startMicrosoftOAuth();

                // Wait for the result synchronously in this background thread
                OAuthHelper.OAuthResult oauthResult = futureResult.get(); // Block until complete

                // On success, isLoading stays true because processMicrosoftAuthResult starts a
                // second request; only the failure branch clears it here.
                field_22787.execute(() -> {
                    if (oauthResult.success) {
                        // OAuth successful, now validate token with Supabase
                        processMicrosoftAuthResult(oauthResult);
                    } else {
                        isLoading = false;
                        statusMessage = "Microsoft login failed: " + oauthResult.error;
                        statusColor = 0xFF0000;
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely] OAuth error: " + e.getMessage());
                e.printStackTrace();
                field_22787.execute(() -> {
                    isLoading = false;
                    statusMessage = "OAuth failed: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-OAuth").start();
    }

    /**
     * Called from the posted callback with isLoading still true; it stays true until this method's
     * own callback clears it.
     */
    private void processMicrosoftAuthResult(OAuthHelper.OAuthResult oauthResult) {
        statusMessage = "Validating Microsoft account...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            SupabaseClient supabase = new SupabaseClient();
            SupabaseClient.AuthResult result;

            // Check if this is an authorization code (needs exchange) or token
            if (oauthResult.isAuthCode) {
                // Exchange authorization code for Supabase token using PKCE
                String redirectUri = oauthResult.redirectUri != null ? oauthResult.redirectUri : OAuthHelper.REDIRECT_URI;
                result = supabase.exchangeCodeForToken(oauthResult.token, redirectUri, oauthResult.codeVerifier);
            } else {
                // Direct token (fallback)
                result = supabase.signInWithOAuth(oauthResult.token);
            }

            field_22787.execute(() -> {
                // Cleared before the TOS check, so the guard is off while the TOS screen is shown
                // and during profile loading.
                isLoading = false;

                if (result.success) {
                    // Check if user needs to accept TOS
                    TunnelConfig config = TunnelConfig.getInstance();
                    String currentTosVersion = getTosVersionFromResource();

                    // On acceptance, the callback passes this screen back to method_1507 before
                    // completing the login, so later status updates land on this screen.
                    if (config.needsTosAcceptance(currentTosVersion)) {
                        // Show TOS screen before proceeding
                        statusMessage = "You must accept our Terms of Service";
                        statusColor = 0xFFFF00;
                        field_22787.method_1507(new TermsOfServiceScreen(this, () -> {
                            // User accepted TOS, proceed with login
                            field_22787.method_1507(this);
                            completeOAuthLogin(result.userId);
                        }));
                    } else {
                        // Already accepted; completeOAuthLogin records it to the database
                        completeOAuthLogin(result.userId);
                    }
                } else {
                    // Concatenating with "" turns a null error into the text "null" rather than
                    // throwing.
                    statusMessage = "" + result.error;
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-ValidateOAuth").start();
    }

    /**
     * recordTosToDatabase and createProfileAndReturn each start their own thread, so the TOS
     * record and the profile lookup run in no fixed order.
     */
    private void completeOAuthLogin(String userId) {
        statusMessage = "Completing login...";
        statusColor = 0xFFFF00;

        // Record TOS acceptance to database if one was accepted
        recordTosToDatabase();

        // Continue with profile creation and navigation
        createProfileAndReturn(userId);
    }

    private void handleLogin() {
        if (isLoading) return;

        // The email is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        String email = emailBox.method_1882().trim();
        String password = passwordBox.method_1882();

        if (email.isEmpty() || password.isEmpty()) {
            statusMessage = "Please enter email and password";
            statusColor = 0xFF0000;
            return;
        }

        // Check if user needs to accept TOS
        TunnelConfig config = TunnelConfig.getInstance();
        String currentTosVersion = getTosVersionFromResource();

        // When acceptance is needed, proceedWithLogin runs only from the accept callback; until
        // then isLoading stays false and no request is sent.
        if (config.needsTosAcceptance(currentTosVersion)) {
            // Show TOS screen before proceeding
            statusMessage = "You must accept the Terms of Service to continue";
            statusColor = 0xFFFF00;
            field_22787.method_1507(new TermsOfServiceScreen(this, () -> {
                // User accepted TOS, proceed with login
                field_22787.method_1507(this);
                proceedWithLogin(email, password);
            }));
            return;
        }

        proceedWithLogin(email, password);
    }

    private void proceedWithLogin(String email, String password) {
        isLoading = true;
        statusMessage = "Logging in...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            // Blocking call on the worker thread; its result is read only inside the posted
            // callback.
            SupabaseClient.AuthResult result = TunnelManager.getInstance().login(email, password);

            field_22787.execute(() -> {
                isLoading = false;

                if (result.success) {
                    // Record TOS acceptance to database
                    recordTosToDatabase();
                    createProfileAndReturn(result.userId);
                } else {
                    statusMessage = "" + result.error;
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Login").start();
    }

    /**
     * Records the accepted TOS version to the database in the background.
     */
    private void recordTosToDatabase() {
        TunnelConfig config = TunnelConfig.getInstance();
        String tosVersion = config.getAcceptedTosVersion();

        // With no accepted version stored, no thread is started.
        if (tosVersion == null || tosVersion.isEmpty()) {
            return; // No TOS version to record
        }

        // Record in background thread
        new Thread(() -> {
            try {
                SupabaseClient supabase = new SupabaseClient();
                // The outcome is only logged, and any exception is caught below, so a failed
                // record never changes the login status.
                boolean recorded = supabase.recordTosAcceptance(tosVersion);

                if (recorded) {
                    System.out.println("[Tunnely] TOS acceptance logged to database");
                } else {
                    System.err.println("[Tunnely] Failed to log TOS acceptance to database");
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Error logging TOS to database: " + e.getMessage());
                // Don't fail the login process if database logging fails
            }
        }, "Tunnely-RecordTOS").start();
    }

    /**
     * The success text carries a § colour code as well as the green statusColor.
     */
    private void createProfileAndReturn(String userId) {
        statusMessage = "§aLogin successful! Loading profile...";
        statusColor = 0x00FF00;

        // Check if user already has a profile with a username
        new Thread(() -> {
            try {
                // Waits 500 ms before fetching the profile, then routes to the main screen when
                // minecraft_name exists and to username selection otherwise.
                Thread.sleep(500);

                SupabaseClient supabase = new SupabaseClient();
                com.google.gson.JsonObject profile = supabase.getOwnProfile();

                // Check if profile exists and has a username
                if (profile != null && profile.has("minecraft_name")) {
                    // A minecraft_name member holding JSON null passes has() but makes getAsString
                    // throw, which lands in the catch below and opens username selection.
                    String username = profile.get("minecraft_name").getAsString();

                    // Profile exists with username - skip username selection
                    System.out.println("[Tunnely UI] Profile found with username: " + username);

                    field_22787.execute(() -> {
                        // A further 500 ms pause on another thread, so the main screen appears
                        // about one second plus request time after login succeeds.
                        new Thread(() -> {
                            try {
                                Thread.sleep(500);
                                field_22787.execute(() -> field_22787.method_1507(new TunnelyMainScreen(parent)));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                } else {
                    // No profile or username not set - show username selection
                    System.out.println("[Tunnely UI] No username found, prompting for username selection");
                    field_22787.execute(() -> {
                        field_22787.method_1507(new UsernameSelectionScreen(parent, true));
                    });
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Error checking profile: " + e.getMessage());
                e.printStackTrace();
                // On error, show username selection as fallback
                field_22787.execute(() -> {
                    field_22787.method_1507(new UsernameSelectionScreen(parent, true));
                });
            }
        }, "Tunnely-CheckProfile").start();
    }

    private void handleRegister() {
        if (isLoading) return;

        String email = emailBox.method_1882().trim();
        String password = passwordBox.method_1882();

        if (email.isEmpty() || password.isEmpty()) {
            statusMessage = "Please enter email and password";
            statusColor = 0xFF0000;
            return;
        }

        // Only registration enforces the 6-character minimum; handleLogin checks for emptiness
        // alone.
        if (password.length() < 6) {
            statusMessage = "Password must be at least 6 characters";
            statusColor = 0xFF0000;
            return;
        }

        // Check if user needs to accept TOS
        TunnelConfig config = TunnelConfig.getInstance();
        String currentTosVersion = getTosVersionFromResource();

        // Unlike login, no status is set here; proceedWithRegistration passes this screen to
        // method_1507 itself on both paths.
        if (config.needsTosAcceptance(currentTosVersion)) {
            field_22787.method_1507(new TermsOfServiceScreen(this, () -> {
                proceedWithRegistration(email, password);
            }));
        } else {
            proceedWithRegistration(email, password);
        }
    }

    private void proceedWithRegistration(String email, String password) {
        // Runs first so that, after the TOS screen, the following status updates belong to this
        // screen.
        field_22787.method_1507(this);

        isLoading = true;
        statusMessage = "Registering...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            // Defaults to "Player" and is replaced by the name from field_1724 when that field is
            // non-null.
            String minecraftName = "Player";
            if (field_22787.field_1724 != null) {
                minecraftName = field_22787.field_1724.method_5477().getString();
            }

            SupabaseClient.AuthResult result = TunnelManager.getInstance().register(email, password, minecraftName);

            field_22787.execute(() -> {
                isLoading = false;

                if (result.success) {
                    // Record TOS acceptance to database
                    recordTosToDatabase();
                    statusMessage = "Registration successful! Please check your email to verify.";
                    statusColor = 0x00FF00;
                    // Only the password is cleared; the email stays filled in for signing in after
                    // verification.
                    passwordBox.method_1852("");
                } else {
                    statusMessage = "" + result.error;
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Register").start();
    }

    private void initPasswordResetForm() {
        // The title area is 80 pixels here, not 60, leaving room below the second subtitle line
        // drawn at y 70 in method_25394.
        int inputWidth = Math.min(300, field_22789 - 60);
        int inputHeight = 20;
        int columnX = field_22789 / 2 - inputWidth / 2;

        // Layout constants
        int titleHeight = 80;
        int labelHeight = 12;
        int labelGap = 12;
        int buttonHeight = 20;
        int buttonGap = 8;
        int bottomMargin = 30;
        int statusMargin = 60;

        // Calculate total form height
        int totalFormHeight = labelHeight + labelGap + inputHeight +  // Email
                buttonGap + buttonHeight +  // Send Reset button
                buttonGap + buttonHeight;   // Back button

        // Calculate available space
        int availableHeight = field_22790 - titleHeight - bottomMargin - statusMargin;

        // If form doesn't fit, use minimal spacing from top
        int startY;
        if (totalFormHeight > availableHeight) {
            startY = titleHeight + 10;
        } else {
            startY = titleHeight + (availableHeight - totalFormHeight) / 2;
        }

        // This local shadows the field and is copied into it at the end, so method_25394 draws the
        // Email label at the right height.
        int emailLabelY = startY;
        int emailInputY = emailLabelY + labelHeight + labelGap;

        // Email input
        emailBox = new class_342(field_22793, columnX, emailInputY, inputWidth, inputHeight,
                class_2561.method_43470("Email"));
        emailBox.method_1880(100);
        emailBox.method_47404(class_2561.method_43470("Enter your email"));
        method_37063(emailBox);

        // Send Reset Email button
        int buttonY = emailInputY + inputHeight + buttonGap;
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Send Reset Email"),
                button -> handlePasswordReset()
        ).method_46434(columnX, buttonY, inputWidth, buttonHeight).method_46431());

        // Back to Login button
        buttonY += buttonHeight + buttonGap;
        method_37063(class_4185.method_46430(
                class_2561.method_43470("← Back to Login"),
                button -> {
                    uiMode = "email";
                    statusMessage = "";
                    method_41843();
                }
        ).method_46434(columnX, buttonY, inputWidth, buttonHeight).method_46431());

        // Store label Y for rendering
        this.emailLabelY = emailLabelY;
    }

    private void handlePasswordReset() {
        if (isLoading) return;

        String email = emailBox.method_1882().trim();

        if (email.isEmpty()) {
            statusMessage = "Please enter your email address";
            statusColor = 0xFF0000;
            return;
        }

        if (!email.contains("@") || !email.contains(".")) {
            statusMessage = "Please enter a valid email address";
            statusColor = 0xFF0000;
            return;
        }

        isLoading = true;
        statusMessage = "Sending password reset email...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            SupabaseClient supabase = new SupabaseClient();
            // A plain true/false result; the failure branch shows a fixed message with no detail.
            boolean success = supabase.requestPasswordReset(email);

            field_22787.execute(() -> {
                isLoading = false;

                if (success) {
                    statusMessage = "§aPassword reset email sent! Check your inbox.";
                    statusColor = 0x00FF00;
                    // The email box is cleared on success, so the form is empty for the three
                    // seconds before the mode changes.
                    emailBox.method_1852("");

                    // Return to login after 3 seconds
                    new Thread(() -> {
                        try {
                            // After 3000 ms the switch to email mode is posted through
                            // field_22787.execute, following the same steps as the Back to Login
                            // button.
                            Thread.sleep(3000);
                            field_22787.execute(() -> {
                                uiMode = "email";
                                statusMessage = "";
                                method_41843();
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }, "Tunnely-ResetRedirect").start();
                } else {
                    statusMessage = "Failed to send reset email. Please try again.";
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-PasswordReset").start();
    }

    /**
     * Gets the TOS version from the terms-of-service.json resource file.
     */
    private String getTosVersionFromResource() {
        try {
            // Any of these three cases returns "1.0.0": a missing resource, a JSON object without
            // "version", or any exception while reading.
            java.io.InputStream inputStream = this.getClass().getResourceAsStream("/terms-of-service.json");
            if (inputStream == null) {
                // Fallback to hardcoded version if file not found
                return "1.0.0";
            }

            // Closing the reader also closes the stream.
            try (java.io.InputStreamReader reader = new java.io.InputStreamReader(inputStream, java.nio.charset.StandardCharsets.UTF_8)) {
                // A top-level value that is not an object throws here and falls through to the
                // outer catch.
                com.google.gson.JsonObject data = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();

                return data.has("version") ? data.get("version").getAsString() : "1.0.0";
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Error reading TOS version: " + e.getMessage());
            return "1.0.0"; // Fallback version
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Title
        int titleY = 30;
        // The title is at y 30 and subtitles at y 55, all centred on field_22789 / 2.
        graphics.method_25300(field_22793, "§6§lTunnely", field_22789 / 2, titleY, ColorUtil.opaque(0xFFFFFF));

        if (uiMode.equals("main")) {
            // Subtitle
            graphics.method_25300(field_22793, "§fChoose your sign-in method", field_22789 / 2, titleY + 25, ColorUtil.opaque(0xAAAAAA));

            // Divider between OAuth and Email options
            int availableHeight = field_22790 - 120;
            int totalContentHeight = 170;
            // Same formula as initMainMenu, so dividerY falls in the gap between the Microsoft
            // button (ending at startY + 30) and the email button (starting at startY + 70).
            int startY = 70 + Math.max(10, (availableHeight - totalContentHeight) / 2);
            int dividerY = startY + 45; // Between the two buttons

            // Draws two one-pixel lines that leave a 50-pixel gap at the centre for "OR": width
            // 200 gives min(100, 53) = 53, so the lines run from x 47 to 75 and from 125 to 153.
            int dividerWidth = Math.min(100, (field_22789 - 40) / 3);
            graphics.method_25294(field_22789 / 2 - dividerWidth, dividerY, field_22789 / 2 - 25, dividerY + 1, 0xFF666666);
            graphics.method_25294(field_22789 / 2 + 25, dividerY, field_22789 / 2 + dividerWidth, dividerY + 1, 0xFF666666);
            // Drawn 4 pixels above dividerY so the text sits across the line.
            graphics.method_25300(field_22793, "§7OR", field_22789 / 2, dividerY - 4, ColorUtil.opaque(0x888888));

            // Info text
            graphics.method_25300(field_22793, "§7New users will be registered automatically", field_22789 / 2, field_22790 - 50, ColorUtil.opaque(0x888888));
        } else if (uiMode.equals("email")) {
            // Subtitle
            graphics.method_25300(field_22793, "§fSign in with Email & Password", field_22789 / 2, titleY + 25, ColorUtil.opaque(0xAAAAAA));

            // Recomputes the form's width and column so the labels line up with the inputs' left
            // edge.
            int inputWidth = Math.min(300, field_22789 - 60);
            int columnX = field_22789 / 2 - inputWidth / 2;

            // Email label
            graphics.method_25303(field_22793, "§fEmail:", columnX, emailLabelY, ColorUtil.opaque(0xFFFFFF));

            // Password label
            graphics.method_25303(field_22793, "§fPassword:", columnX, passwordLabelY, ColorUtil.opaque(0xFFFFFF));
        } else if (uiMode.equals("reset")) {
            // Subtitle
            graphics.method_25300(field_22793, "§6Reset Your Password", field_22789 / 2, titleY + 25, ColorUtil.opaque(0xFFFFFF));
            graphics.method_25300(field_22793, "§7Enter your email to receive a reset link", field_22789 / 2, titleY + 40, ColorUtil.opaque(0x888888));

            int inputWidth = Math.min(300, field_22789 - 60);
            int columnX = field_22789 / 2 - inputWidth / 2;

            // Email label
            graphics.method_25303(field_22793, "§fEmail:", columnX, emailLabelY, ColorUtil.opaque(0xFFFFFF));
        }

        // Status message with wrapping for long messages
        if (!statusMessage.isEmpty()) {
            // The status block starts 45 pixels above the bottom edge, and each extra wrapped line
            // is 10 pixels lower.
            int statusY = field_22790 - 45;
            int maxWidth = field_22789 - 60;

            // Check if text needs wrapping
            if (field_22793.method_1727(statusMessage) > maxWidth) {
                // Split into multiple lines
                String[] words = statusMessage.split(" ");
                StringBuilder line = new StringBuilder();
                int yOffset = 0;

                for (String word : words) {
                    String testLine = line.length() > 0 ? line + " " + word : word;
                    if (field_22793.method_1727(testLine) > maxWidth) {
                        graphics.method_25300(field_22793, line.toString(), field_22789 / 2, statusY + yOffset, ColorUtil.opaque(statusColor));
                        line = new StringBuilder(word);
                        yOffset += 10;
                    } else {
                        line = new StringBuilder(testLine);
                    }
                }
                // Draws whatever the loop left in the buffer as the last line.
                if (line.length() > 0) {
                    graphics.method_25300(field_22793, line.toString(), field_22789 / 2, statusY + yOffset, ColorUtil.opaque(statusColor));
                }
            } else {
                graphics.method_25300(field_22793, statusMessage, field_22789 / 2, statusY, ColorUtil.opaque(statusColor));
            }
        }

        // Loading indicator
        if (isLoading) {
            // Shown 20 pixels above the bottom edge whenever a request is pending.
            graphics.method_25300(field_22793, "⏳ Please wait...", field_22789 / 2, field_22790 - 20, ColorUtil.opaque(0xFFFF00));
        }

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        // Passes parent to method_1507, the same call the Back button makes.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
