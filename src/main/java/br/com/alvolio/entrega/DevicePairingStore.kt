/*
 * Keeps a per-installation identifier and an encrypted device token in app storage, using an
 * AES-GCM key held in the Android Keystore, and also holds helpers for tint lists, a progress
 * drawable, event building and request attributes. The six fields are typed Any? and get different
 * contents from each constructor. Each method casts them to the type it needs, so a method only
 * succeeds on an instance whose fields hold those types. Token writes go through
 * writeFileAtomically. readEncryptedToken prefers the file and copies an older IV and cipher pair
 * from preferences into it. readDeviceToken decrypts with getOrCreateKey and clears both stores
 * when decryption fails.
 */
package br.com.alvolio.entrega

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.text.TextUtils
import android.util.Base64
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.appcompat.widget.ThemeUtils
import androidx.core.graphics.ColorUtils
import com.google.android.datatransport.runtime.EncodedPayload
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.gms.signin.SignInOptions
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController
import com.google.firebase.heartbeatinfo.HeartBeatInfo
import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage
import com.google.firebase.inject.Provider
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.messaging.Metadata
import com.google.firebase.platforminfo.UserAgentPublisher

import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ExecutionException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class DevicePairingStore {
    /**
     * Every use casts these fields. The Context constructor stores, in this order, a Context,
     * SharedPreferences, a String alias and three Files, and any other type here makes the pairing
     * methods throw ClassCastException.
     */
    @JvmField var appContext: Any? = null
    @JvmField var prefs: Any? = null
    @JvmField var keyAlias: Any? = null
    @JvmField var installationFile: Any? = null
    @JvmField var tokenFile: Any? = null
    @JvmField var optOutFile: Any? = null

    /**
     * Puts a read-only view of items (an empty set when null) in appContext, a copy of it in
     * prefs, the two names in keyAlias and installationFile, and the default sign-in options in
     * tokenFile. optOutFile stays null.
     */
    constructor(items: Set<Any?>?, primaryName: String?, secondaryName: String?) {
        val defaultOptions = SignInOptions.DEFAULT
        val itemSet: Set<Any?> = if (items == null) {
            Collections.emptySet()
        } else {
            Collections.unmodifiableSet(items)
        }
        appContext = itemSet
        val extraSettings = Collections.emptyMap<Any?, Any?>()
        keyAlias = primaryName
        installationFile = secondaryName
        tokenFile = defaultOptions
        // appContext is only a view, so it reflects later changes to the caller's set. This copy
        // keeps prefs independent of them.
        val allItems = HashSet<Any?>(itemSet)
        // No extra settings are ever supplied here; any entry would be of an unsupported type.
        val iterator = extraSettings.values.iterator()
        if (iterator.hasNext()) {
            iterator.next()!!
            throw ClassCastException()
        }
        prefs = Collections.unmodifiableSet(allItems)
    }

    /**
     * Stores the application context instead of the passed one, so a short-lived context handed in
     * is not retained. Preferences are private to the app, and all three files sit in the app's
     * files directory.
     */
    constructor(context: Context) {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        prefs = applicationContext.getSharedPreferences("hbx_mobile_pairing", Context.MODE_PRIVATE)
        keyAlias = "hbx_mobile_device_credential_v1"
        installationFile = File(applicationContext.filesDir, "hbx_mobile_pairing.installation_id")
        tokenFile = File(applicationContext.filesDir, "hbx_mobile_pairing.device_token")
        optOutFile = File(applicationContext.filesDir, "hbx_mobile_pairing.saiu_de_proposito")
    }

    /**
     * Leaves every field null, so each field a method casts must be assigned before that method is
     * called.
     */
    constructor()

    /**
     * optOutFile must already hold a HashMap of strings, or the call throws IllegalStateException.
     * A repeated key replaces the earlier value.
     */
    @Suppress("UNCHECKED_CAST")
    fun addMetadata(key: String, value: String) {
        val metadata = optOutFile as HashMap<String, String>?
            ?: throw IllegalStateException("Property \"autoMetadata\" has not been set")
        metadata[key] = value
    }

    /**
     * Collects the name of each missing required field into one message. For example, with
     * keyAlias and tokenFile null the exception reads "Missing required properties: transportName
     * uptimeMillis". appContext is optional and may stay null.
     */
    @Suppress("UNCHECKED_CAST")
    fun build(): EventInternal {
        var missing = if ((keyAlias as String?) == null) " transportName" else ""
        if ((prefs as EncodedPayload?) == null) {
            missing += " encodedPayload"
        }
        if ((installationFile as Long?) == null) {
            missing += " eventMillis"
        }
        if ((tokenFile as Long?) == null) {
            missing += " uptimeMillis"
        }
        if ((optOutFile as HashMap<String, String>?) == null) {
            missing += " autoMetadata"
        }
        if (missing.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:" + missing)
        }
        // Arguments follow the order of the checks above, with appContext passed as a nullable Int
        // between the name and the payload.
        return EventInternal(
            keyAlias as String,
            appContext as Int?,
            prefs as EncodedPayload,
            installationFile as Long,
            tokenFile as Long,
            optOutFile as HashMap<String, String>,
        )
    }

    /**
     * Blanks the file instead of deleting it. An empty file still counts as present in
     * readEncryptedToken, which then returns null without falling back to preferences. The
     * preference keys are removed as well, and apply() saves them asynchronously.
     */
    fun clearDeviceToken() {
        writeFileAtomically(tokenFile as File, "")
        (prefs as SharedPreferences).edit()
            .remove("device_token_iv").remove("device_token_cipher").apply()
    }

    /**
     * Loads the key under keyAlias, creating an AES key for GCM without padding only when none
     * exists, so calls after the first return the same key. Randomized encryption is required, so
     * callers must let the cipher choose the IV, as writeDeviceToken does.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The Android Keystore needs load(null) before any lookup. It takes no stream or password.
        keyStore.load(null)
        val alias = keyAlias as String
        // An entry under the alias that is not a SecretKey is treated as absent here.
        val secretKey = keyStore.getKey(alias, null) as? SecretKey
        if (secretKey != null) {
            return secretKey
        }
        val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        // Purpose 3: encrypt and decrypt.
        generator.init(
            KeyGenParameterSpec.Builder(alias, 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Maps a drawable id to its tint list. Fixed ids are checked first, then membership in the id
     * arrays held in prefs, tokenFile and optOutFile, in that order. Unknown ids give null. Those
     * three fields must hold IntArrays whenever an id reaches those checks.
     */
    fun resolveTint(context: Context, id: Int): ColorStateList? {
        if (id == 2131165206) {
            return AppCompatResources.getColorStateList(context, 2131034133)
        }
        if (id == 2131165252) {
            return AppCompatResources.getColorStateList(context, 2131034136)
        }
        if (id == 2131165251) {
            val list = ThemeUtils.getThemeAttrColorStateList(context, 2130903133)
            val states: Array<IntArray>
            val colors: IntArray
            // A stateful theme list keeps its own disabled color and default color. Otherwise the
            // disabled and default colors are both derived from the same theme attribute.
            if (list != null && list.isStateful) {
                // ColorStateList uses the first state set that matches, so the empty set must stay
                // last as the fallback.
                states = arrayOf(ThemeUtils.DISABLED_STATE_SET, ThemeUtils.CHECKED_STATE_SET, ThemeUtils.EMPTY_STATE_SET)
                colors = intArrayOf(
                    list.getColorForState(ThemeUtils.DISABLED_STATE_SET, 0),
                    ThemeUtils.getThemeAttrColor(context, 2130903126),
                    list.defaultColor,
                )
            } else {
                states = arrayOf(ThemeUtils.DISABLED_STATE_SET, ThemeUtils.CHECKED_STATE_SET, ThemeUtils.EMPTY_STATE_SET)
                colors = intArrayOf(
                    ThemeUtils.getDisabledThemeAttrColor(context, 2130903133),
                    ThemeUtils.getThemeAttrColor(context, 2130903126),
                    ThemeUtils.getThemeAttrColor(context, 2130903133),
                )
            }
            return ColorStateList(states, colors)
        }
        if (id == 2131165194) {
            return buildColorStateList(context, ThemeUtils.getThemeAttrColor(context, 2130903125))
        }
        if (id == 2131165188) {
            // A base color of 0 is fully transparent, so compositing the highlight over it yields
            // the highlight color for pressed and focused.
            return buildColorStateList(context, 0)
        }
        if (id == 2131165193) {
            return buildColorStateList(context, ThemeUtils.getThemeAttrColor(context, 2130903123))
        }
        if (id == 2131165247 || id == 2131165248) {
            return AppCompatResources.getColorStateList(context, 2131034135)
        }
        if (containsId(prefs as IntArray, id)) {
            return ThemeUtils.getThemeAttrColorStateList(context, 2130903128)
        }
        if (containsId(tokenFile as IntArray, id)) {
            return AppCompatResources.getColorStateList(context, 2131034132)
        }
        if (containsId(optOutFile as IntArray, id)) {
            return AppCompatResources.getColorStateList(context, 2131034131)
        }
        if (id == 2131165244) {
            return AppCompatResources.getColorStateList(context, 2131034134)
        }
        return null
    }

    /**
     * Returns the trimmed secure-setting value. It returns null when the lookup throws, gives
     * null, or is blank.
     */
    fun getAndroidId(): String? {
        val androidId = runCatching {
            Settings.Secure.getString((appContext as Context).contentResolver, "android_id")
        }.getOrNull()
        return androidId?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Sources are tried in order: the file, then the installation_id preference, then a new random
     * id prefixed app_install_. The chosen value is written to the file so later calls read it
     * from there.
     */
    fun getInstallationId(): String {
        val file = installationFile as File
        val stored = readFileTrimmed(file)?.trim() ?: ""
        if (stored.isNotEmpty()) {
            return stored
        }
        val legacyId = (prefs as SharedPreferences).getString("installation_id", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val installationId = legacyId ?: ("app_install_" + UUID.randomUUID())
        writeFileAtomically(file, installationId)
        // The file content wins when it is readable and non-blank. The in-memory id is returned
        // when the write failed and nothing usable was stored.
        return readFileTrimmed(file)?.trim()?.takeIf { it.isNotEmpty() } ?: installationId
    }

    /** Reads the stored IV and cipher text, moving them from preferences to the file when needed. */
    fun readEncryptedToken(): Pair<String, String>? {
        val file = tokenFile as File
        val stored = readFileTrimmed(file)
        if (stored != null) {
            // Example: file text "abc\nxyz" gives Pair("abc", "xyz"). One line or three lines give
            // null, and so does an empty file, without consulting preferences.
            val parts = stored.trim().split('\n')
            if (parts.size == 2) {
                if (parts.any { it.isBlank() }) {
                    return null
                }
                return Pair(parts[0], parts[1])
            }
        } else {
            // The older preference entries are used only when the file is missing or unreadable,
            // and both must be present. They are copied into the file and are also left in
            // preferences.
            val preferences = prefs as SharedPreferences
            val iv = preferences.getString("device_token_iv", null)
            if (iv != null) {
                val cipherText = preferences.getString("device_token_cipher", null)
                if (cipherText != null) {
                    writeFileAtomically(file, iv + "\n" + cipherText)
                    return Pair(iv, cipherText)
                }
            }
        }
        return null
    }

    fun readDeviceToken(): String? {
        val (iv, cipherText) = readEncryptedToken() ?: return null
        // Both parts are Base64 without line wraps, and the tag is 128 bits. Any failure in
        // decoding, key access or the tag check yields null.
        val result = runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val ivBytes = Base64.decode(iv, Base64.NO_WRAP)
            val cipherBytes = Base64.decode(cipherText, Base64.NO_WRAP)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, ivBytes))
            String(cipher.doFinal(cipherBytes), Charsets.UTF_8)
        }
        val token = result.getOrNull()
        if (result.isFailure) {
            // A token that can no longer be decrypted is dropped.
            clearDeviceToken()
        }
        return token
    }

    /** Stores [token] encrypted with the device key, in the form readEncryptedToken reads back. */
    fun writeDeviceToken(token: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a fresh one on each call, which is read back
        // from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val cipherText = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        // writeFileAtomically swallows errors, so a failed write is not reported. Once the file
        // exists, readEncryptedToken ignores the preference copies, so they are left untouched.
        writeFileAtomically(
            tokenFile as File,
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + "\n" + Base64.encodeToString(cipherText, Base64.NO_WRAP),
        )
    }

    /**
     * Fills the bundle with sender, app and OS identifiers, an app-name hash, an optional API key,
     * the installation token and id, and heartbeat headers. The fields here must hold a
     * FirebaseApp, Metadata, FirebaseInstallations and two Providers. Both Tasks.await calls
     * block, and Tasks.await rejects the main thread.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun addRequestAttributes(sender: String, bundle: Bundle, includeApiKey: Boolean) {
        bundle.putString("scope", "*")
        bundle.putString("sender", sender)
        bundle.putString("subtype", sender)
        val app = appContext as FirebaseApp
        // checkNotDeleted() is called before each read from the app object.
        app.checkNotDeleted()
        bundle.putString("gmp_app_id", app.options.applicationId)
        bundle.putString("gmsv", Integer.toString((prefs as Metadata).getGmsVersionCode()))
        bundle.putString("osv", Integer.toString(Build.VERSION.SDK_INT))
        bundle.putString("app_ver", (prefs as Metadata).getAppVersionCode())
        val metadata = prefs as Metadata
        // appVersionName is read, and populateAppVersionInfo() is called when it is null, all under one lock on the object.
        val versionName = synchronized(metadata) {
            if (metadata.appVersionName == null) {
                metadata.populateAppVersionInfo()
            }
            metadata.appVersionName
        }
        bundle.putString("app_ver_name", versionName)
        val namedApp = appContext as FirebaseApp
        namedApp.checkNotDeleted()
        val appName = namedApp.name
        // The value is a SHA-1 of the app name's bytes, in URL-safe Base64 without padding or
        // wraps.
        var appNameHash = "[HASH-ERROR]"
        try {
            appNameHash = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(appName.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        } catch (e: NoSuchAlgorithmException) {
            // The error marker is sent instead of the hash.
        }
        bundle.putString("firebase-app-name-hash", appNameHash)
        if (includeApiKey) {
            val keyedApp = appContext as FirebaseApp
            keyedApp.checkNotDeleted()
            bundle.putString("Goog-Api-Key", keyedApp.options.apiKey)
        }
        try {
            val authToken = (Tasks.await((optOutFile as FirebaseInstallations).getToken()) as InstallationTokenResult).token
            if (!TextUtils.isEmpty(authToken)) {
                bundle.putString("Goog-Firebase-Installations-Auth", authToken)
            }
        } catch (e: ExecutionException) {
            // The request is sent without the installation token.
        } catch (e: InterruptedException) {
            // The request is sent without the installation token.
        }
        // Unlike the token lookup above, this await is not wrapped, so its failures propagate to
        // the caller.
        bundle.putString("appid", Tasks.await((optOutFile as FirebaseInstallations).getId()) as String?)
        bundle.putString("cliv", "fcm-25.1.0")
        // Heartbeat headers are added only when both providers yield a value.
        val heartBeatInfo = (tokenFile as Provider).get() as HeartBeatInfo?
        val userAgent = (installationFile as Provider).get() as UserAgentPublisher?
        if (heartBeatInfo != null && userAgent != null) {
            val controller = heartBeatInfo as DefaultHeartBeatController
            // The controller lock is held around both storage locks, so the due check and the date
            // write form one step for callers that also lock the controller.
            val heartBeat = synchronized(controller) {
                val now = System.currentTimeMillis()
                val storage = controller.storageProvider.get() as HeartBeatInfoStorage
                val shouldSend = synchronized(storage) {
                    storage.shouldSendSdkHeartBeat(HeartBeatInfoStorage.GLOBAL, now)
                }
                // A due heartbeat records the current formatted date under last-used-date before
                // GLOBAL is returned.
                if (shouldSend) {
                    synchronized(storage) {
                        val date = HeartBeatInfoStorage.getFormattedDate(System.currentTimeMillis())
                        storage.firebaseDataStore.editSync { it.putString("last-used-date", date) }
                    }
                    HeartBeatInfo.HeartBeat.GLOBAL
                } else {
                    HeartBeatInfo.HeartBeat.NONE
                }
            }
            // With NONE, neither client header is added.
            if (heartBeat != HeartBeatInfo.HeartBeat.NONE) {
                bundle.putString("Firebase-Client-Log-Type", Integer.toString(heartBeat.getCode()))
                bundle.putString("Firebase-Client", userAgent.getUserAgent())
            }
        }
    }

    companion object {
        /**
         * Scans the array linearly; an empty array gives false.
         */
        @JvmStatic
        fun containsId(ids: IntArray, id: Int): Boolean {
            for (candidate in ids) {
                if (candidate == id) return true
            }
            return false
        }

        /**
         * Builds a four-state list. The disabled color comes from the theme, pressed and focused
         * are the highlight composited over baseColor, and baseColor is the fallback for every
         * other state, so it must stay last.
         */
        @JvmStatic
        fun buildColorStateList(context: Context, baseColor: Int): ColorStateList {
            val highlight = ThemeUtils.getThemeAttrColor(context, 2130903127)
            val disabledColor = ThemeUtils.getDisabledThemeAttrColor(context, 2130903125)
            val pressedColor = ColorUtils.compositeColors(highlight, baseColor)
            val focusedColor = ColorUtils.compositeColors(highlight, baseColor)
            return ColorStateList(
                arrayOf(
                    ThemeUtils.DISABLED_STATE_SET,
                    ThemeUtils.PRESSED_STATE_SET,
                    ThemeUtils.FOCUSED_STATE_SET,
                    ThemeUtils.EMPTY_STATE_SET,
                ),
                intArrayOf(
                    disabledColor,
                    pressedColor,
                    focusedColor,
                    baseColor,
                ),
            )
        }

        /**
         * Builds three layers with ids background, secondaryProgress and progress, in that order.
         * Each track is used as is when it is already a bitmap of exactly size by size pixels.
         * Otherwise it is drawn into a new square ARGB bitmap.
         */
        @JvmStatic
        fun createProgressDrawable(resourceManager: ResourceManagerInternal, context: Context, dimenRes: Int): LayerDrawable {
            val size = context.resources.getDimensionPixelSize(dimenRes)
            val track = resourceManager.getDrawable(context, 2131165249)
            val secondaryTrack = resourceManager.getDrawable(context, 2131165250)
            val background: BitmapDrawable
            val progress: BitmapDrawable
            if (track is BitmapDrawable && track.intrinsicWidth == size && track.intrinsicHeight == size) {
                background = track
                // The progress layer wraps the same bitmap in its own drawable, so its tiling does
                // not change the background layer.
                progress = BitmapDrawable(track.bitmap)
            } else {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                track.setBounds(0, 0, size, size)
                track.draw(canvas)
                background = BitmapDrawable(bitmap)
                progress = BitmapDrawable(bitmap)
            }
            // Only horizontal tiling is set, so the progress bitmap repeats along its width.
            progress.tileModeX = Shader.TileMode.REPEAT
            val secondary: BitmapDrawable
            if (secondaryTrack is BitmapDrawable && secondaryTrack.intrinsicWidth == size &&
                secondaryTrack.intrinsicHeight == size
            ) {
                secondary = secondaryTrack
            } else {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                secondaryTrack.setBounds(0, 0, size, size)
                secondaryTrack.draw(canvas)
                secondary = BitmapDrawable(bitmap)
            }
            val layerDrawable = LayerDrawable(arrayOf<Drawable>(background, secondary, progress))
            layerDrawable.setId(0, android.R.id.background)
            layerDrawable.setId(1, android.R.id.secondaryProgress)
            layerDrawable.setId(2, android.R.id.progress)
            return layerDrawable
        }

        /** Writes through a temporary file so readers never see a partial file. */
        @JvmStatic
        fun writeFileAtomically(target: File, text: String) {
            // Every error is swallowed. When the rename fails, the temp file is deleted and the
            // target keeps its old content.
            runCatching {
                // The process id in the temp name gives writers in different processes separate
                // temp files.
                val tempFile = File(target.parentFile, target.name + "." + Process.myPid() + ".tmp")
                tempFile.writeText(text)
                if (!tempFile.renameTo(target)) {
                    tempFile.delete()
                }
            }
        }

        /**
         * Returns the raw text, untrimmed, or null when the file is missing or reading throws.
         * Callers do their own trimming.
         */
        @JvmStatic
        fun readFileTrimmed(file: File): String? {
            return runCatching {
                if (file.exists()) file.readText() else null
            }.getOrNull()
        }

        /**
         * Calls mutate() so the filter applies to this drawable and not to others sharing its
         * state. A null mode falls back to the manager default, and the filter lookup is
         * serialized on the manager class.
         */
        @JvmStatic
        fun tintDrawable(drawable: Drawable, tintColor: Int, tintMode: PorterDuff.Mode?) {
            val mutated = drawable.mutate()
            val mode = tintMode ?: AppCompatDrawableManager.DEFAULT_MODE
            val filter = synchronized(AppCompatDrawableManager::class.java) {
                ResourceManagerInternal.getPorterDuffColorFilter(tintColor, mode)
            }
            mutated.colorFilter = filter
        }
    }
}
