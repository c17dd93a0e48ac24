/*
 * Hosts the launcher's media panel. It picks a child fragment for the current media source and
 * swaps it into the media_widget container. While StyleModel.pipWindowShowing is true it uses the
 * compact widget set, and otherwise the full content set. The source comes from MainModel.appId
 * and is kept in mediaType, which does not change while BluetoothModel reports a call. Tab taps go
 * through mOnCheckedChangeListener to open an app and run fixPage, and appId or connection changes
 * re-run fixFragment 100 ms later. The expand button toggles pipWindowShowing, whose observer
 * (attached in onResume, removed in onPause) animates the media card width and reselects the
 * fragment.
 */
package com.valdetra.launcher.style

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.media.StyleBtMusicWidget
import com.valdetra.launcher.style.media.StyleMediaWidget
import com.valdetra.launcher.style.media.StyleMusicWidget
import com.valdetra.launcher.style.media.StyleOnlineWidget
import com.valdetra.launcher.style.media.StyleRadioWidget
import com.valdetra.launcher.style.media.content.BtMusicContent
import com.valdetra.launcher.style.media.content.MusicContent
import com.valdetra.launcher.style.media.content.OnlineContent
import com.valdetra.launcher.style.media.content.RadioContent
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

import syu.base.BaseFragment
import syu.base.PipWindow
import syu.utils.MediaManager

class StyleMain : BaseFragment(R.layout.auto_style_host_main_01) {

    val mainModel: MainModel by lazy { MainModel() }

    private val bluetoothModel: BluetoothModel by lazy { BluetoothModel() }

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Button that toggles pipWindowShowing. Its icon is skinned through mSkinAttr, and it is
     * hidden (INVISIBLE, keeping its space) while appId is 10.
     */
    private var mediaExpandClosedBtn: ImageView? = null

    /**
     * Skin attribute for the expand button. The image it shows depends on pipWindowShowing, so it
     * is reapplied after each resize animation finishes.
     */
    val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_media_closed_n) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }

        // Recomputes the resource name and default drawable from the current pipWindowShowing
        // value before the base class resolves them. So each apply picks the expand icon while the
        // pip window shows and the closed icon otherwise.
        override fun apply(view: View, delegate: SkinDelegate) {
            val show = StyleModel.pipWindowShowing.value == true
            resTitle = if (show) "icon_media_expand_n" else "icon_media_closed_n"
            defId = if (show) R.drawable.icon_media_expand_n else R.drawable.icon_media_closed_n
            super.apply(view, delegate)
        }
    }

    private var radioGroup: RadioGroup? = null
    private val mediaFocusManager by lazy {
        MediaManager.createManager(requireContext(), "Media")
    }
    private var maskView: View? = null
    private val mListener =
        AudioManager.OnAudioFocusChangeListener {

        }

    /**
     * Chooses the fragment for MainModel.appId, not mediaType, but still calls checkMediaType
     * first for its side effects on mediaType and the pip flag. For appId 10 the tab selection is
     * cleared with the listener detached, so clearing does not fire onCheckedChanged and reopen an
     * app. The result is null only for appId 10 with the pip window hidden, because thirdContent
     * is always null.
     */
    private fun checkCardFragment(): CardFragment? {
        checkMediaType()

        if (mainModel.appId.value == 10) {
            radioGroup?.setOnCheckedChangeListener(null)
            radioGroup?.clearCheck()
            radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
            mediaExpandClosedBtn?.visibility = View.INVISIBLE

        } else {
            mediaExpandClosedBtn?.visibility = View.VISIBLE
        }

        return if (StyleModel.pipWindowShowing.value == true) {
            when (mainModel.appId.value) {
                3 -> btavWidget
                7 -> onlineWidget
                1 -> radioWidget
                10 -> mediaWidget
                else -> musicWidget
            }
        } else {
            when (mainModel.appId.value) {
                3 -> btMusicContent
                7 -> onlineContent
                1 -> radioContent
                10 -> thirdContent
                8 -> musicContent
                else -> musicContent
            }
        }
    }

    /**
     * Shows the fragment for type. When the pip window is hidden and type is 10, thirdContent is
     * null, so instead of replacing the fragment this posts pipWindowShowing = true. Posting that
     * value triggers mObserver and a later call back into setType.
     */
    private fun setType(type: Int) {
        Log.e("Home", " setType goto type $type -- last: $mediaType")
        val fragment = if (StyleModel.pipWindowShowing.value == true) {

            when (type) {
                3 -> btavWidget
                7 -> onlineWidget
                1 -> radioWidget
                10 -> mediaWidget
                else -> musicWidget
            }
        } else {
            when (type) {
                3 -> btMusicContent
                7 -> onlineContent
                1 -> radioContent
                8 -> musicContent
                10 -> thirdContent
                else -> musicContent
            }
        }

        if (fragment == null) {
            StyleModel.pipWindowShowing.postValue(true)
        }

        if (fragment != null) {
            replayContent(R.id.media_widget, fragment, R.anim.fade_enter, R.anim.fade_exit)
        }
    }

    /**
     * Widget fragments are shown while the pip window is visible. The content fragments below are
     * shown while it is hidden. Each source keeps a single instance for the fragment's lifetime.
     */
    private val musicWidget = StyleMusicWidget()
    private val radioWidget = StyleRadioWidget()

    private val btavWidget = StyleBtMusicWidget()

    private val onlineWidget = StyleOnlineWidget()


    private val musicContent = MusicContent()
    private val radioContent = RadioContent()
    private val btMusicContent = BtMusicContent()
    private val onlineContent = OnlineContent()

    /**
     * Does nothing during a call, so the panel keeps the source that was active when the call
     * began. Otherwise it reselects the panel from appId with the fade animations.
     */
    private fun fixFragment() {
        if (bluetoothModel.isCalling.value == true) {
            return
        }
        currentShowFragment(fm = childFragmentManager, id = R.id.media_widget)
        checkCardFragment()?.let {
            replayContent(R.id.media_widget, it, R.anim.fade_enter, R.anim.fade_exit)
        }
    }

    var pipCard: CardView? = null
    private var mediaCard: CardView? = null

    /**
     * Resolves the type to show. During a call the current mediaType is kept. Otherwise appId is
     * used, and null becomes 8. Any id outside 1, 3, 7, 8 and 10 also falls back to 8, so appId 5
     * gives type 8. Type 10 forces the pip window on, because its non-pip content does not exist.
     */
    private fun checkMediaType(): Int {
        var type = when (bluetoothModel.isCalling.value) {
            true -> mediaType
            else -> when (val appId = mainModel.appId.value) {
                null -> 8
                else -> appId
            }
        }

        when (type) {
            8, 3, 7, 1, 10 -> {
                // supported media type
            }
            else -> {
                type = 8
            }
        }

        if (type != mediaType) {
            mediaType = type
        }

        if (mediaType == 10) {
            StyleModel.pipWindowShowing.postValue(true)
        }
        return type;
    }

    /**
     * Same selection as setType but keyed by the tapped tab's app id and exiting with fast_exit.
     * An id of 0 from an unknown tab ends up on the music widget or music content.
     */
    fun fixPage(appId: Int) {
        Log.e("Home", " fixPage from: $appId")

        val fragment = if (StyleModel.pipWindowShowing.value == true) {

            when (appId) {
                3 -> btavWidget
                7 -> onlineWidget
                1 -> radioWidget
                10 -> mediaWidget
                else -> musicWidget
            }
        } else {
            when (appId) {
                3 -> btMusicContent
                7 -> onlineContent
                1 -> radioContent
                10 -> thirdContent
                8 -> musicContent
                else -> musicContent
            }
        }

        if (fragment == null) {
            StyleModel.pipWindowShowing.postValue(true)
        }

        if (fragment != null) {
            replayContent(R.id.media_widget, fragment, R.anim.fade_enter, R.anim.fast_exit)
        }
    }

    /**
     * Typed Nothing?, so it can only ever be null. Type 10 therefore has no non-pip page.
     */
    private val thirdContent: Nothing? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pipCard = view.findViewById(R.id.pip_app_card)
        mediaCard = view.findViewById(R.id.media_card)
        mediaExpandClosedBtn = view.findViewById(R.id.media_expand_closed)
        radioGroup = view.findViewById(R.id.tab_layout)
        maskView = view.findViewById(R.id.mask_view)

        mediaExpandClosedBtn?.let { expand ->
            expand.setOnClickListener {
                StyleModel.pipWindowShowing.postValue(StyleModel.pipWindowShowing.value == false)
            }
            mSkinCore.addSkinAttr(expand, mSkinAttr)
        }


        // The block runs once the view is first resumed. Each appId or Bluetooth connection change
        // cancels any pending checkRunner and schedules it again 100 ms later, so fixFragment
        // reselects the panel.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            mainModel.appId.observe(viewLifecycleOwner) {
                mh?.removeCallbacks(checkRunner)
                mh?.postDelayed(checkRunner, 100)
            }

            bluetoothModel.isConnected.observe(viewLifecycleOwner) {
                mh?.removeCallbacks(checkRunner)
                mh?.postDelayed(checkRunner, 100)
            }
        }

        // Sets the initial panel straight away rather than waiting for the delayed checkRunner.
        checkMediaType()

        setType(mediaType)

        // During a call the expand button and the four tabs stop taking clicks, matching mediaType
        // being frozen.
        bluetoothModel.isCalling.observe(viewLifecycleOwner) {
            mediaExpandClosedBtn?.isClickable = !it

            radioGroup?.findViewById<RadioButton>(R.id.style_media_music)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_radio)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_btav)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_fm)?.isClickable = !it
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    private var animatorSet:AnimatorSet? = null


    /**
     * Re-syncs the panel and the selected tab with the current source each time the fragment
     * resumes. The listener is detached while checking so the programmatic selection does not open
     * an app. Types without a tab, such as 10, clear the selection.
     */
    override fun onResume() {
        super.onResume()

        checkMediaType()

        setType(mediaType);

        radioGroup?.setOnCheckedChangeListener(null)
        radioGroup?.check(when (mediaType) {
            3 -> R.id.style_media_btav
            7 -> R.id.style_media_fm
            1 -> R.id.style_media_radio
            8 -> R.id.style_media_music
            else -> {
                radioGroup?.clearCheck()
                0
            }
        })
        radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)

        // Registered on every resume and removed in onPause, so mObserver is only attached while
        // resumed. On re-attach, LiveData delivers the current value again.
        StyleModel.pipWindowShowing.observe(viewLifecycleOwner, mObserver)
    }

    override fun onPause() {
        // Removes every observer of pipWindowShowing that is bound to viewLifecycleOwner, not only
        // mObserver.
        StyleModel.pipWindowShowing.removeObservers(viewLifecycleOwner)
        super.onPause()
    }

    /**
     * Reacts only when the pip flag actually changes. last starts at true, so a first delivered
     * value of true causes no animation. true collapses the media card and false expands it. The
     * callback's second argument is false before the animation, when PipWindow children are handed
     * to the launcher model. It is true after the animation, when the expand icon is re-skinned.
     */
    private val mObserver = object  : Observer<Boolean> {
        var last: Boolean = true

        override fun onChanged(t: Boolean) {
            if (t != last) {
                resizeMediaCard(if(t) View.GONE else View.VISIBLE, callback = { _, load ->
                    if (load) {
                        mediaExpandClosedBtn?.let { mSkinAttr.apply(it, mSkinCore.getSkinDelegate()) }

                    } else {
                        childFragmentManager.fragments.forEach {
                            if (it is PipWindow) LauncherApplication.me.mLauncherModel.setPipWindow(it)
                        }
                    }
                })
            }

            last = t
        }
    }


    /**
     * Animates mediaCard between the two width dimens over 500 ms. GONE (pip showing) targets
     * auto_style_host_widget_width and VISIBLE targets auto_style_host_expand_widget_width,
     * starting from the other value. Any running animation is cancelled first, so only one resize
     * runs at a time.
     */
    private fun resizeMediaCard(visibility:Int, callback:(Int, Boolean) -> Unit) {
        if (mediaCard == null) return

        animatorSet?.cancel()
        animatorSet = AnimatorSet()

        // collapsed -> expanded when becoming visible, expanded -> collapsed otherwise
        var newWidth = getResources().getDimension(R.dimen.auto_style_host_widget_width);
        var oldWidth = getResources().getDimension(R.dimen.auto_style_host_expand_widget_width);
        if (visibility == View.VISIBLE) {
            val width = newWidth
            newWidth = oldWidth
            oldWidth = width
        }

        // If the card already has the target width, it skips the animation and only runs the
        // pre-animation callback.
        if (mediaCard!!.width == newWidth.toInt()) {
            callback.invoke(pipCard!!.visibility, false)
            return
        }
        val widthAnimator = ValueAnimator.ofFloat(oldWidth, newWidth)

        // Each frame writes the interpolated width into the card's layout params and asks the
        // parent to relayout with them.
        widthAnimator.addUpdateListener {
            val params = mediaCard!!.getLayoutParams()
            params.width = (it.animatedValue as Float).toInt()
            val parentGroup = mediaCard?.parent as? ViewGroup

            parentGroup?.updateViewLayout(mediaCard!!, params)
        }

        animatorSet?.play(widthAnimator)
        animatorSet?.duration = 500

        // On start the mask covers the card, the pip card is made visible when collapsing, and
        // setType swaps to the fragment set that matches the new pip state.
        animatorSet?.addListener(object : Animator.AnimatorListener {
            var isCancel = false
            override fun onAnimationStart(animation: Animator) {
                maskView?.animate()?.cancel()
                maskView?.visibility = View.VISIBLE

                callback.invoke(pipCard!!.visibility, false)

                if (visibility == View.GONE) {
                    pipCard?.visibility = View.VISIBLE
                }

                setType(mediaType)
            }

            // The mask fades out over 600 ms even after a cancel. The post-animation callback is
            // skipped when cancelled, so a superseded resize does not re-skin the icon.
            override fun onAnimationEnd(animation: Animator) {
                maskView?.animate()?.cancel()
                maskView?.animate()?.withEndAction { maskView?.visibility = View.GONE }?.setDuration(600)?.start()
                if (isCancel) return
                if (visibility == View.VISIBLE) {
                    callback.invoke(View.GONE, true)
                } else {

                    callback.invoke(View.VISIBLE, true)
                }

            }

            override fun onAnimationCancel(animation: Animator) {
                isCancel = true
            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        // Uses a stronger deceleration (factor 2) when the start width is positive.
        animatorSet?.interpolator = if (oldWidth > 0) DecelerateInterpolator(2f) else DecelerateInterpolator()
        animatorSet?.start()
    }

    /**
     * Posted with a delay from the appId and connection observers, so fixFragment runs outside the
     * observer callback.
     */
    private val checkRunner = object : Runnable {
        override fun run() {
            fixFragment()
        }
    }

    // app ids: 1 radio, 3 bluetooth music, 7 online, 8 music, 10 third-party media
    var mediaType = 0
        set(value) {
            if (field != value) {
                field = if (bluetoothModel.isCalling.value == true) field else value
            }
        }

    /**
     * Maps the checked tab to an app id: music 8, radio 1, Bluetooth music 3, fm 7, anything else
     * 0.
     */
    val mOnCheckedChangeListener = object :RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {

            val appId = when (checkedId) {
                R.id.style_media_music -> {
                    8
                }
                R.id.style_media_radio -> {
                    1
                }
                R.id.style_media_btav -> {
                    3
                }
                R.id.style_media_fm -> {
                    7
                }
                else -> {
                    0
                }
            }
            Log.e("Home", "onCheckedChanged $checkedId  appId:${mainModel.appId.value}")
            // While a third-party app (10) is active, switching requests audio focus and opens the
            // chosen app through mainController. It does not set mediaType or the page here; the
            // resulting appId change reaches fixFragment through the observer.
            if (mainModel.appId.value == 10) {
                if (mainModel.appId.value != appId) {
                    mediaFocusManager?.requestAudioFocus(AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN, mListener)

                    AutoManager.requestInstance().mainController.openAppId(appId)
                }
            } else {

                // Otherwise a valid, different id opens that app and updates mediaType at once.
                // fixPage always runs, so the page follows the tap even if appId has not changed
                // yet.
                if (appId > 0) {
                    if (mainModel.appId.value != appId) {
                        AutoManager.requestInstance().openAppId(appId)
                        if (appId != mediaType) {
                            mediaType = appId;
                        }
                    }
                }

                fixPage(appId)
            }
        }
    }

    /**
     * Compact widget shown for source 10 while the pip window is visible.
     */
    private val mediaWidget = StyleMediaWidget()
}
