/*
 * Builds the main screen of a theme app: a three-column grid whose first row is a header with this
 * theme's previews and action buttons, followed by other themes read from a remote JSON catalogue,
 * plus a full-screen preview pager and a rate card overlay. create sets the layout and wires the
 * grid, pager and rate buttons, then load hands the work to Factory.load on a background thread.
 * That thread fetches the catalogue or falls back to a cached file, parses it in sendTheme, and
 * posts onLoaded or onError back to the main thread. State shared across instances lives in
 * Factory: the loading flag, the decoded PACKAGE and ACTION, and the download count, all read by
 * the Adapter when it binds. SharedPreferences timestamps decide whether the rate card appears
 * after a load.
 */
package com.elbelix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.LoadRequestBuilder
import coil.transform.RoundedCornersTransformation
import com.d4vidi.vp2rv.core.RVPageScrollState
import com.d4vidi.vp2rv.core.RVPagerSnapHelperListenable
import com.d4vidi.vp2rv.core.RVPagerStateListener
import com.d4vidi.vp2rv.core.VisiblePageState
import com.startapp.sdk.adsbase.StartAppAd
import java.io.File
import java.net.URL
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate")
class ThemeHelper(val activity: Activity) {

    /**
     * Must run before any other method, because the lazy view fields look up their views in the
     * layout set here. load comes last so the adapter is already attached when the loading rows
     * are drawn.
     */
    fun create() {
        activity.setContentView(R.layout.activity_main)

        val layoutManager = GridLayoutManager(activity, 3)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Item rows take one of the three spans. The header, loading and empty rows take all
            // three, so they fill the width.
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == Adapter.VIEWTYPE_ITEM) 1 else 3
            }
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        screenPager()

        rateViews()

        load()
    }

    /**
     * Process-wide state shared by every ThemeHelper. Because it is an object, PACKAGE, ACTION,
     * downloads and loading keep their values when the activity is recreated.
     */
    object Factory {
        /**
         * Target package and intent action. They are filled only when the catalogue's meta field
         * decodes to exactly two ';'-separated parts, and stay blank until then, which applyTapped
         * treats as not loaded yet.
         */
        internal var PACKAGE: String? = ""
        internal var ACTION: String? = ""
        /**
         * Main-thread handler that hands results from the executor thread back to the UI.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Download count shown in the header. It is replaced by the dl_count of the catalogue
         * entry whose pack equals this app's package name, or by 500 if that entry lacks the
         * field.
         */
        var downloads: Int = 500
        /**
         * Asset names under screen/ used by both the header thumbnails and the full-screen pager.
         * TopHolder reads indices 0 to 2 directly, so the list needs at least three entries.
         */
        val previews = listOf(
            "screen_1.webp", "screen_2.webp", "screen_3.webp"
        )

        /**
         * Runs its work on the executor thread. It must be paired with the loading flag set by
         * ThemeHelper.load, which only onLoaded or onError clear.
         */
        fun load(themeHelper: ThemeHelper) {
            val cacheFile = File(themeHelper.activity.cacheDir, "properties.json")
            // One single-thread executor serves every call. The loading flag in ThemeHelper.load
            // is what keeps two reads from being queued together.
            service.submit(Runnable {
                // The catalogue is fetched first. When that fails, the copy saved last time is read.
                try {
                    // A successful download overwrites the cache file first, so the following
                    // readCache returns fresh data. On failure the old file is left untouched.
                    cacheFile.writeBytes(URL(themeHelper.activity.getString(R.string.properties_url)).readBytes())
                } catch (e: Exception) {
                    Log.w("Factory", "Catalogue not fetched: $e")
                }
                val response = readCache(cacheFile)
                // Empty means there was neither a fresh download nor a readable cache, for example
                // on a first run without network.
                if (response.isEmpty()) {
                    sendError(themeHelper)
                } else {
                    sendTheme(themeHelper, response)
                }
            })
        }

        /**
         * Created lazily on the first load call.
         */
        private val service: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

        /**
         * Runs on the executor thread and parses the catalogue. If the top level or the themes
         * array fails to parse, the outer catch posts onError; otherwise onLoaded receives the
         * filtered list.
         */
        internal fun sendTheme(themeHelper: ThemeHelper, string: String) {
            try {
                val themes = ArrayList<Item>()
                val jsonObject = JSONObject(string)
                // The meta block has its own try, so a missing or malformed meta still lets the
                // theme list load. In that case PACKAGE and ACTION keep their previous values.
                try {
                    var meta = jsonObject.getString("meta")
                    meta = String(Base64.decode(meta, Base64.DEFAULT))
                    if (meta.contains(";")) {
                        val split = meta.split(";")
                        // Any other count of parts, for example three, leaves PACKAGE and ACTION
                        // unchanged.
                        if (split.size == 2) {
                            PACKAGE = split[0].trim()
                            ACTION = split[1].trim()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A missing themes key throws here and is reported through onError.
                val jsonArray = jsonObject.getJSONArray("themes")
                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        val theme = jsonArray.getJSONObject(i)
                        val item = readTheme(theme)
                        // This app's own entry is never listed and only supplies the download
                        // count. Entries whose package passes isInstalled are skipped as well.
                        if (item.packname == themeHelper.activity.packageName) {
                            downloads = theme.optInt("dl_count", 500)
                        } else if (isInstalled(themeHelper.activity, item.packname)) {
                            continue
                        } else {
                            themes.add(item)
                        }
                    }
                }
                // Sorted newest first by the time field. Entries without time read as 0 and sort
                // last.
                if (themes.size > 1) {
                    themes.sortWith(compareByDescending { it.time })
                }
                // Posted to the main thread because onLoaded touches the adapter and its views.
                handler.post { themeHelper.onLoaded(themes) }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { themeHelper.onError() }
            }
        }

        /**
         * Missing fields become empty strings or 0 instead of throwing, so one incomplete entry
         * does not drop the whole list.
         */
        private fun readTheme(jsonObject: JSONObject): Item {
            return Item(
                jsonObject.optString("title", ""),
                jsonObject.optString("pack", ""),
                jsonObject.optLong("time"),
                jsonObject.optString("thumb", "")
            )
        }

        internal fun sendError(themeHelper: ThemeHelper) {
            handler.post { themeHelper.onError() }
        }

        /**
         * Returns an empty string when the file is missing or cannot be read, which load treats as
         * a failure.
         */
        internal fun readCache(cacheFile: File): String {
            if (cacheFile.exists()) {
                try {
                    return cacheFile.readText()
                } catch (e: Exception) {
                    // Ignored
                }
            }
            return ""
        }

        /**
         * True from ThemeHelper.load until onLoaded or onError. The adapter reads it to draw
         * loading rows, and load reads it to drop a second request.
         */
        var loading = false
        /**
         * SharedPreferences keys: time of the last rate tap, time the rate card was last shown,
         * number of rate taps since the last apply, and time of the last successful apply.
         */
        const val KEY_RATE_TIME = "millis"
        const val KEY_RATE_SHOW_TIME = "show_millis"
        const val KEY_RATE_COUNT = "counting"
        const val KEY_APPLY_TIME = "ok_millis"
        var loadTime: Long = 0
    }

    /**
     * Set once StartAppAd.showAd returns true. After that, back presses try no more ads for this
     * helper.
     */
    private var adShowed = false

    private val recyclerView by lazy { activity.findViewById<RecyclerView>(R.id.recy) }

    private val frameTopLayer by lazy { activity.findViewById<FrameLayout>(R.id.layer_full) }

    private val frameRate by lazy { activity.findViewById<FrameLayout>(R.id.layer_rate) }

    private val recyclerViewPager by lazy { activity.findViewById<RecyclerView>(R.id.recy_pager) }

    private val adapter by lazy { Adapter(this) }

    private val pref: SharedPreferences by lazy { activity.getSharedPreferences("app_data", Context.MODE_PRIVATE) }

    /**
     * Decided once in rateViews during create and cleared when the popup is shown, so the rate
     * card appears at most once per helper, after a successful load.
     */
    private var isRate = false

    /**
     * Blocks showRate and hideRate while the hide animation runs. Only hideRate sets it.
     */
    var animating = false

    /**
     * The early return stops a retry from queueing another fetch while one is still running.
     * notifyDataSetChanged redraws the list, so every row after the header becomes a loading row.
     */
    fun load() {
        if (Factory.loading) {
            return
        }
        Factory.loading = true
        adapter.notifyDataSetChanged()
        Factory.load(this)
    }

    /**
     * Rate now opens this app's store page and counts the tap along with its time. Rate later, and
     * taps outside the card, go through the back path, which hides the card.
     */
    private fun rateViews() {
        isRate = shouldShowRate()
        frameRate.setOnClickListener {
            handleBackPressed()
        }
        activity.findViewById<View>(R.id.rate_now_button).setOnClickListener {
            themeTapped(activity.packageName)
            // Stamping KEY_RATE_TIME later than the apply time makes shouldShowRate return false
            // until the next apply.
            pref.edit().putInt(Factory.KEY_RATE_COUNT, pref.getInt(Factory.KEY_RATE_COUNT, 0) + 1).putLong(Factory.KEY_RATE_TIME, System.currentTimeMillis()).apply()
        }

        activity.findViewById<View>(R.id.rate_later).setOnClickListener {
            handleBackPressed()
        }
    }

    private fun showRate() {
        // Slides the card up from one card height below its place, over 400 ms.
        if (frameRate.visibility != View.VISIBLE && !animating) {
            frameRate.visibility = View.VISIBLE
            val parentView = frameRate.findViewById<View>(R.id.rate_card)
            val anim = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, //fromXDelta
                Animation.RELATIVE_TO_SELF, 0f, //toXDelta
                Animation.RELATIVE_TO_SELF, 1f, //fromYDelta
                Animation.RELATIVE_TO_SELF, 0f   //toYDelta
            )
            anim.duration = 400

            parentView.startAnimation(anim)
        }
    }

    /**
     * Slides the card off to the left by the screen width. The layer is hidden when the animation
     * either ends or is cancelled, so animating is cleared in both cases.
     */
    private fun hideRate() {
        if (frameRate.visibility == View.VISIBLE && !animating) {
            animating = true
            frameRate.findViewById<View>(R.id.rate_card).animate()
                .translationX(-activity.resources.displayMetrics.widthPixels.toFloat())
                .setDuration(400)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        frameRate.visibility = View.GONE
                        animating = false
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        super.onAnimationCancel(animation)
                        frameRate.visibility = View.GONE
                        animating = false
                    }
                })
                .start()
        }
    }

    /**
     * Sets up a horizontal pager over the same preview assets and attaches a page snap helper to
     * it. The listener callbacks are left empty.
     */
    private fun screenPager() {
        recyclerViewPager.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerViewPager.adapter = ScreenPagerAdapter(this, Factory.previews)

        val pageSnapHelperListenable = RVPagerSnapHelperListenable()
        pageSnapHelperListenable.attachToRecyclerView(recyclerViewPager, object : RVPagerStateListener {
            override fun onPageSelected(selectedPageIndex: Int) {

            }

            override fun onPageScroll(pagesState: List<VisiblePageState>) {}

            override fun onScrollStateChanged(rvPageScrollState: RVPageScrollState) {}
        })
    }

    /**
     * True only when an apply time exists and is newer than the last rate tap, rate taps number
     * three or fewer, and more than an hour has passed since the card was last shown. Example:
     * applied at 10:00, never rated, card last shown at 10:30. At 11:31 this returns true; at
     * 11:00 it returns false.
     */
    private fun shouldShowRate(): Boolean {
        val millisOk = pref.getLong(Factory.KEY_APPLY_TIME, 0)
        if (millisOk == 0L) {
            return false
        }
        if (millisOk > pref.getLong(Factory.KEY_RATE_TIME, 0)) {
            if (pref.getInt(Factory.KEY_RATE_COUNT, 0) > 3) {
                return false
            }
            val showTime = pref.getLong(Factory.KEY_RATE_SHOW_TIME, 0)
            return (System.currentTimeMillis() - showTime) > DateUtils.HOUR_IN_MILLIS
        }
        return false
    }

    /**
     * Returns true when the press was consumed by closing an overlay, the rate card first and the
     * full-screen pager second. Returning false leaves the default back action to the caller. Each
     * close flips a coin to decide whether to try an ad, until one is shown.
     */
    fun handleBackPressed(): Boolean {
        if (frameRate.visibility == View.VISIBLE) {
            hideRate()
            if (Random().nextBoolean()) {
                if (!adShowed) adShowed = StartAppAd.showAd(activity)
            }
            return true
        }
        if (frameTopLayer.visibility == View.VISIBLE) {
            frameTopLayer.visibility = View.GONE
            if (Random().nextBoolean()) {
                if (!adShowed) adShowed = StartAppAd.showAd(activity)
            }
            return true
        }
        return false
    }

    /**
     * Clearing loading before notifying turns the loading rows back into an empty row or the
     * previous items.
     */
    internal fun onError() {
        Factory.loading = false
        adapter.notifyDataSetChanged()
    }

    /**
     * The rate card is only considered after a successful load, never after an error.
     */
    internal fun onLoaded(themes: List<Item>) {
        Factory.loading = false
        adapter.updateList(themes)
        if (isRate) {
            showRatePopup()
        }
    }

    /**
     * Recording the show time starts the one-hour wait that shouldShowRate checks.
     */
    private fun showRatePopup() {
        isRate = false
        pref.edit().putLong(Factory.KEY_RATE_SHOW_TIME, System.currentTimeMillis()).apply()
        showRate()
    }

    /**
     * One page per asset name. Tapping a page goes through handleBackPressed, which hides the
     * full-screen layer.
     */
    class ScreenPagerAdapter(private val helper : ThemeHelper, private val mModels: List<String>)
        : RecyclerView.Adapter<ScreenPagerAdapter.Companion.ScreenVH>() {

        private val mInflater = helper.activity.layoutInflater

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Companion.ScreenVH {
            val view = mInflater.inflate(R.layout.rv_page_item_func, parent, false)
            return Companion.ScreenVH(helper, view)
        }

        override fun getItemCount(): Int {
            return mModels.size
        }

        override fun onBindViewHolder(holder: Companion.ScreenVH, position: Int) {
            holder.bind(mModels[position])
        }

        companion object {
            class ScreenVH(helper: ThemeHelper, listPageView: View) : RecyclerView.ViewHolder(listPageView) {
                private val mPreview = listPageView.findViewById<ImageView>(R.id.preview)
                init {
                    listPageView.setOnClickListener { helper.handleBackPressed() }
                }

                fun bind(model: String) {
                    val path = "file:///android_asset/screen/$model"
                    Coil.imageLoader(mPreview.context).execute(LoadRequestBuilder(mPreview.context).data(path).target(mPreview).build())
                }
            }
        }
    }

    /**
     * Position 0 is always the header. After it comes either loading rows while a fetch runs, a
     * single empty row when there are no items, or one row per item.
     */
    internal class Adapter(val helper: ThemeHelper) : RecyclerView.Adapter<Adapter.Companion.Holder>() {

        companion object {

            const val VIEWTYPE_EMPTY = 1
            const val VIEWTYPE_LOADING = 2
            const val VIEWTYPE_ITEM = 3
            const val VIEWTYPE_TOP = 4

            open class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

            class TopHolder(itemView: View) : Holder(itemView) {

                val tvDownloads = itemView.findViewById<TextView>(R.id.tv_downloads)!!

                init {
                    val d = itemView.context.resources.displayMetrics
                    val density = d.density
                    // The preview row is as high as one of three columns across the width minus
                    // 16 dp, times 2.027. For example, a 1080 px width at density 3 gives
                    // (1080 - 48) / 3 * 2.027 ≈ 697 px.
                    val height = (d.widthPixels - 16 * density) / 3 * 2.027f

                    itemView.findViewById<LinearLayout>(R.id.screen_parent)!!.also {
                        it.layoutParams.height = height.toInt()
                    }

                    itemView.findViewById<ImageView>(R.id.large)!!.also {
                        Coil.imageLoader(it.context).execute(LoadRequestBuilder(it.context).data("file:///android_asset/large.webp").target(it).build())
                    }

                    itemView.findViewById<ImageView>(R.id.preview_1)!!.also {
                        val path = "file:///android_asset/screen/${Factory.previews[0]}"
                        Coil.imageLoader(it.context).execute(LoadRequestBuilder(it.context).data(path).target(it).build())
                    }

                    itemView.findViewById<ImageView>(R.id.preview_2)!!.also {
                        val path = "file:///android_asset/screen/${Factory.previews[1]}"
                        Coil.imageLoader(it.context).execute(LoadRequestBuilder(it.context).data(path).target(it).build())
                    }

                    itemView.findViewById<ImageView>(R.id.preview_3)!!.also {
                        val path = "file:///android_asset/screen/${Factory.previews[2]}"
                        Coil.imageLoader(it.context).execute(LoadRequestBuilder(it.context).data(path).target(it).build())
                    }

                }

                fun bind(helper: ThemeHelper) {
                    // Shows 500+ until a catalogue entry for this app provides its dl_count.
                    tvDownloads.text = "${Factory.downloads}+"
                    // The label depends on whether isInstalled reports the PACKAGE app. A null
                    // PACKAGE is passed as an empty name.
                    itemView.findViewById<Button>(R.id.apply_button)!!.setText(if (isInstalled(itemView.context, Factory.PACKAGE ?: "")) R.string.text_apply else R.string.text_apply_toi)

                    itemView.findViewById<View>(R.id.apply_button).setOnClickListener { helper.applyTapped() }
                    itemView.findViewById<View>(R.id.rate_button).setOnClickListener { helper.rateTapped() }
                    itemView.findViewById<View>(R.id.share_button).setOnClickListener { helper.shareTapped() }
                    itemView.findViewById<View>(R.id.info_button).setOnClickListener { helper.infoTapped() }
                    itemView.findViewById<View>(R.id.preview_1).setOnClickListener { helper.onScreenTapped(0) }
                    itemView.findViewById<View>(R.id.preview_2).setOnClickListener { helper.onScreenTapped(1) }
                    itemView.findViewById<View>(R.id.preview_3).setOnClickListener { helper.onScreenTapped(2) }
                }
            }

            class ItemHolder(itemView: View) : Holder(itemView) {

                val tvTitle = itemView.findViewById<TextView>(R.id.tv_holder)!!
                val imHolder = itemView.findViewById<ImageView>(R.id.im_holder)!!

                val radius: Float
                val height: Int

                init {
                    val d = itemView.context.resources.displayMetrics
                    radius = 12 * d.density
                    // Thumbnail height is width / 3.2 * 1.77. For example, 1080 px wide gives
                    // 337.5 * 1.77 ≈ 597 px. The radius is 12 dp, which is 36 px at density 3.
                    height = (d.widthPixels / 3.2f * 1.77f).toInt()
                    imHolder.layoutParams.height = height
                }

                fun bind(helper: ThemeHelper, item: Item) {
                    tvTitle.text = item.name
                    Coil.imageLoader(imHolder.context).execute(LoadRequestBuilder(imHolder.context).data(item.thumb).target(imHolder).let {
                        // Only the top two corners are rounded; the bottom ones get radius 0.
                        it.transformations(RoundedCornersTransformation(radius, radius, 0f, 0f))
                        it.crossfade(false)
                        it.build()
                    })
                    // Opens the store page of the tapped theme's package.
                    itemView.setOnClickListener { helper.themeTapped(item.packname) }
                }
            }
        }

        val items: MutableList<Item> = ArrayList()
        val inflater = helper.activity.layoutInflater

        /**
         * Order matters. The header check comes first so the header survives loading, and loading
         * is checked before empty so the empty row is hidden during a fetch. Example: loading with
         * 5 old items gives 6 rows, the header followed by five loading rows.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> VIEWTYPE_TOP
                Factory.loading -> VIEWTYPE_LOADING
                items.isEmpty() -> VIEWTYPE_EMPTY
                else -> VIEWTYPE_ITEM
            }
        }

        /**
         * Copies the list into items instead of keeping a reference to the caller's list.
         */
        internal fun updateList(list: List<Item>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return when (viewType) {
                VIEWTYPE_EMPTY -> Holder(inflater.inflate(R.layout.empty, parent, false))
                VIEWTYPE_TOP -> TopHolder(inflater.inflate(R.layout.helper_top, parent, false))
                VIEWTYPE_ITEM -> ItemHolder(inflater.inflate(R.layout.item, parent, false))
                else -> Holder(inflater.inflate(R.layout.loading, parent, false))
            }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            if (holder is TopHolder) {
                holder.bind(helper)
            } else if (holder is ItemHolder) {
                // position - 1 skips the header row.
                val item = items[position - 1]
                holder.bind(helper, item)
            }
        }

        override fun getItemCount(): Int {
            // With no items there is still a second row, for the loading or empty view.
            return if (items.isEmpty()) 2 else items.size + 1
        }
    }

    /**
     * Three outcomes. With no target package yet, a dialog appears; when isNetworkConnected
     * returns false, it offers a retry that calls load. If the target app is missing on older
     * Android, the dialog offers its store page. Otherwise the target is launched with ACTION,
     * limited to its package, and given this app's package name as an extra.
     */
    internal fun applyTapped() {
        Log.e("Package", "${Factory.PACKAGE}")
        if (Factory.PACKAGE.isNullOrBlank()) {
            if (isNetworkConnected(activity.applicationContext)) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_internet_title)
                    .setMessage(R.string.dialog_internet_text_summary)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_internet_title)
                    .setMessage(R.string.dialog_internet_summary)
                    .setPositiveButton(R.string.retry, DialogInterface.OnClickListener { _, _ -> load() })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show()
            }
        } else {
            val packName = Factory.PACKAGE!!
            // From Android R on, the installed check is skipped and the launch is tried directly.
            // A failure lands in the catch below, which offers the same install dialog.
            if (!isInstalled(activity, packName) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_noapp_title)
                    .setMessage(R.string.dialog_noapp_summary)
                    .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { _, _ -> installApp(packName) })
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show()
            } else {
                try {
                    val intent = Intent(Factory.ACTION)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setPackage(packName)
                    intent.putExtra("package", activity.packageName)
                    activity.startActivity(intent)
                    // Recording the apply time and resetting the rate count make the rate card
                    // eligible on a later start. finishAffinity then closes this app's task.
                    pref.edit().putLong(Factory.KEY_APPLY_TIME, System.currentTimeMillis()).putInt(Factory.KEY_RATE_COUNT, 0).apply()
                    activity.finishAffinity()
                } catch (_ : Exception) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.dialog_noapp_title)
                        .setMessage(R.string.dialog_noapp_summary)
                        .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { _, _ -> installApp(packName) })
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show()
                }
            }
        }
    }

    internal fun rateTapped() {
        themeTapped(activity.packageName)
    }

    internal fun shareTapped() {
        try {
            // Any exception while building or starting the chooser is ignored.
            val appUrl = "https://play.google.com/store/apps/details?id=${activity.packageName}"
            val shareText = activity.getString(R.string.share_text, appUrl)
            val sendIntent = Intent().setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
            val shareIntent = Intent.createChooser(sendIntent, "Share...")
            activity.startActivity(shareIntent)
        } catch (_ : Exception) {}
    }

    internal fun infoTapped() {
        try {
            activity.startActivity(Intent(ACTION_VIEW).setData(Uri.parse("https://app-info.example/")))
        } catch (_ : Exception) {}
    }

    /**
     * Tries the market URI first. The clipboard copy of this app's package name runs only after
     * that start succeeds. If either step throws, the web store page is opened instead.
     */
    private fun installApp(appPackageName: String) {
        try {
            activity.startActivity(Intent(ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("package", activity.packageName)
            clipboardManager.setPrimaryClip(clipData)
        } catch (e : Exception) {
            activity.startActivity(Intent(ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    /**
     * Same store fallback as installApp, without the clipboard step. Used for catalogue entries
     * and for rating this app.
     */
    internal fun themeTapped(appPackageName: String) {
        try {
            activity.startActivity(Intent(ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e : Exception) {
            activity.startActivity(Intent(ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    /**
     * Shows the full-screen layer and jumps the pager to the tapped preview, 0 to 2.
     * handleBackPressed hides the layer again.
     */
    fun onScreenTapped(position: Int) {
        frameTopLayer.visibility = View.VISIBLE
        recyclerViewPager.scrollToPosition(position)
    }
}
