package de.jalmetix.utils

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Point
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import de.jalmetix.rmutilslibrary.R
import de.jalmetix.scarpedAPI.GeodCoordFloat
import de.jalmetix.scarpedAPI.PathConditionStatus
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI
import de.jalmetix.scarpedAPI.ShapeObject
import de.jalmetix.scarpedAPI.TrackManagerAPI

import java.math.BigInteger

/**
 * The balloon to be displayed around the icon
 */
class BalloonOverlayView(private val mContext: Context, private val mOffset: Int) : FrameLayout(mContext), View.OnClickListener {
    // position of this balloon on the screen
    var position: Point? = null
        private set
    // size of the screen
    private var screen_width = 0
    private var screen_height = 0
    // title of this item
    private var mTitleView: TextView? = null
    // category of this item
    private var mCatView: TextView? = null
    // description of this item
    private var mDescriptionView: TextView? = null
    private var mMorePic // an arrow to indicate its possible to continue, using an intent
            : ImageView? = null
    // position status (for routing)
    var startPos: GeodCoordFloat? = null
        private set
    var endPos: GeodCoordFloat? = null
        private set
    private var mBalloon // the balloon itself, containing the items listed above
            : View? = null
    var action: Runnable? = null
        private set

    private val iconSize: Int
    private val margin: Int
    private val LINE_BRAKE: Int

    private var mBalloonContainer: LinearLayout? = null
    // status that this is a balloon containing a routing instruction
    var routingBalloon = false
        private set
    // points to the intent to be used when clicking onBalloon
    var intent: Intent? = null
        private set
    var coords: IntArray? = null
    private val res: Resources
    var shape: ShapeObject? = null
        private set
    private var mVgTitleIcons: LinearLayout? = null
    private val imagesDir: String
    private val trackManagerAPI: TrackManagerAPI
    private val shapeDatabaseAPI: ShapeDatabaseAPI
    var audioUri: Uri = Uri.EMPTY
        private set
    var trackId: Int

    // balloon is active if it exists and shown
    val isActive: Boolean
        get() = shape != null && visibility == View.VISIBLE

    init {
        trackManagerAPI = ScarpedApplicationSingletonWrapper.trackManagerAPI()
        shapeDatabaseAPI = ScarpedApplicationSingletonWrapper.shapeDatabaseAPI()
        trackId = TrackManagerAPI.getInvalidTrackId()
        res = Application.getInstance().resources
        // Icon names from the shape are appended to this file URI prefix before loading.
        imagesDir = "file://" + ScarpedApplicationSingletonWrapper.scarpedApplication().persistentsPath + "images/"
        margin = Math.round(res.getDimension(R.dimen.standard_margin))
        iconSize = Math.round(CommonUtils.convertDpToPixel(28f))
        LINE_BRAKE = 15
        intent = Intent()
        // container the balloon layout is inflated into
        val container = LinearLayout(mContext)
        container.visibility = View.VISIBLE
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.NO_GRAVITY
        // The container fills this view because updatePosition moves the balloon by changing this
        // view's padding.
        addView(container, params)
        setupView(mContext, container)
        // All four values stay zero until updatePosition runs.
        coords = IntArray(4)
    }

    protected fun setupView(context: Context, parent: ViewGroup) {
        mBalloon = RMLayoutInflater.from(context).inflate(R.layout.balloon_overlay, parent)
        mBalloonContainer = mBalloon!!.findViewById(R.id.balloon_main_layout) as LinearLayout
        mVgTitleIcons = mBalloon!!.findViewById(R.id.vgMultipleIcons) as LinearLayout
        mTitleView = mBalloon!!.findViewById(R.id.balloon_item_title) as TextView
        mCatView = mBalloon!!.findViewById(R.id.balloon_item_category) as TextView
        mDescriptionView = mBalloon!!.findViewById(R.id.balloon_item_description) as TextView
        mMorePic = mBalloon!!.findViewById(R.id.balloon_more) as ImageView
    }

    // reset all members
    private fun reset() {
        // startPos, endPos, coords and position are not cleared here, so they keep their last
        // values.
        intent = null
        // The invalid track ID means no track is attached.
        trackId = TrackManagerAPI.getInvalidTrackId()
        action = null
        shape = null
        audioUri = Uri.EMPTY
        routingBalloon = false
        // The cast picks the String overload; a bare null would match both setTitle versions.
        setTitle(null as String?)
        setCategory(null)
        setDescription(null)
    }

    // init with a shape to show data belonging to that shape
    fun initWithShape(shape: ShapeObject) {
        // default: not to be interaced with
        intent = null
        trackId = TrackManagerAPI.getInvalidTrackId()
        routingBalloon = false

        // check if instance exists so far (if not this is a complete init)
        if (this.shape == null) {
            audioUri = Uri.EMPTY
        }

        // check if the shape changed
        if (this.shape?.getID() != shape.getID()) {
            // set initial parameters
            setTitle(shape)
            // set category (if no class is given, class will be ignored)
            setCategory(shape.category)
            // set default initial description
            setDescription(null)
            // The shape is stored before the path condition lookup and before
            // setupButtonFunctionality, because both read this.shape. audioUri must also be set
            // before the button setup, which checks it.
            this.shape = shape

            // set audio data
            audioUri = RMBaseObject(shape).audioUri

            // check condition of path (if the shape is a path)
            val pathCondition = shapeDatabaseAPI.getPathCondition(this.shape!!.getID())
            val conditionText = pathCondition.statusText
            // Status text from the database wins over the generic green text. The unknown text is
            // shown only for shapes of class "waysnet". For any other status the description stays
            // hidden.
            if (conditionText.length != 0) {
                setDescription(conditionText)
            } else if (pathCondition.status === PathConditionStatus.green) {
                setDescription(CommonUtils.translateString("GreenPathConditionDataForWay"))
            } else if (pathCondition.status === PathConditionStatus.unknown && shapeDatabaseAPI.belongsToClass(this.shape!!.getID(), "waysnet")) {
                setDescription(CommonUtils.translateString("NoPathConditionDataForWay"))
            }

            // setup the button functionality
            setupButtonFunctionality()
            // re-init balloon
            init()
        }
    }

    //////////////
    // INITIALS
    //////////////
    // init as a routing balloon (from a to b)
    fun initAsRoutingBallon(start: GeodCoordFloat, end: GeodCoordFloat) {
        reset()
        routingBalloon = true
        this.startPos = start
        this.endPos = end
        setTitle(CommonUtils.translateString("routeHere"))
        setCategory(CommonUtils.translateString("action"))
        setDescription(null)
        if (mBalloonContainer != null) {
            mBalloonContainer!!.setOnClickListener(this)
        }
    }

    // init with a track id to show data belonging to that track
    fun init(title: String, category: String, description: String?, action: Intent?, shapeRenderableID: BigInteger) {
        // The renderable ID is mapped to a track ID. The result may be the invalid track ID, which
        // the overload below treats as no track.
        init(title, category, description, action, trackManagerAPI.getTrackIDfromShapeRenderableID(shapeRenderableID))
    }

    fun init(title: String, category: String, description: String?, action: Intent?, trackId: Int) {
        reset()

        this.trackId = trackId
        setTitle(title)
        setCategory(category)
        setDescription(description)
        this.intent = action
        // isTemporaryTrack is only asked when the ID is valid.
        val isTemporary = trackId != TrackManagerAPI.getInvalidTrackId() && trackManagerAPI.isTemporaryTrack(trackId)
        // indicate that this track will be removed from screen on click if intent==null
        if (this.intent == null && isTemporary) {
            // For a temporary track with no intent, the caller's description is replaced by the
            // removal hint.
            setDescription(CommonUtils.translateString("removeTrack"))
        }
        // init balloon
        init()
        // check for direct action (here: null means _no_ intent, not even action, only possibly removal (if temporary track))
        if (this.intent == null && !isTemporary) {
            // handle action
            mBalloonContainer?.setOnClickListener(null)
            mMorePic?.visibility = View.GONE
        } else {  // activate callback
            // Clicks are enabled when an intent is given or the track is temporary, which covers
            // the removal case.
            mBalloonContainer?.setOnClickListener(this)
            mMorePic?.visibility = View.VISIBLE
        }
    }

    // init with a runnable to be executed when the balloon is clicked
    fun init(title: String, category: String, description: String, action: Runnable?) {
        reset()
        setTitle(title)
        setCategory(category)
        setDescription(description)

        // Clicks are enabled only when an action is given.
        this.action = action

        // init balloon
        init()
        // add bubble if necessary
        if (this.action != null) {
            mBalloonContainer?.setOnClickListener(this)
            mMorePic?.visibility = View.VISIBLE
        } else {  // hide action possibilities
            mBalloonContainer?.setOnClickListener(null)
            mMorePic?.visibility = View.GONE
        }
    }

    // INTERNAL INIT: do after all data have been set
    private fun init() {
        //////////////////////////////////////////////
        // insert balloon to view and measure it
        //////////////////////////////////////////////
        // reset margins and padding
        this.setPadding(0, 0, 0, 0)

        // determine screen dimensions
        val display = (Application.getInstance().
                getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)

        // measure it (determine size of widgets & general container that will be created based on the data set above)
        measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.AT_MOST))
        // define balloon width
        var balloonWidth = 0
        // sMaxBalloonWidth starts at 0, so unless it is set first, any measured width exceeds it
        // and the width becomes 0. Example: measured 300 and max 250 give 250.
        if (mBalloon!!.measuredWidth > sMaxBalloonWidth) {
            balloonWidth = sMaxBalloonWidth
            Log.i(TAG, "Maximum balloon size was exceeded, set max value")
        } else {
            balloonWidth = mBalloon!!.measuredWidth
        }
        // define balloon height
        val balloonHeight = mBalloon!!.measuredHeight
        // set balloon position on the screen
        position = Point(balloonWidth / 2 + 10, balloonHeight + mOffset)
    }

    /**
     * Set the TitleView (either icon or text). In case of icon - multiple icons
     * will be set
     * @param shape containing information about the icons or title
     */
    private fun setTitle(shape: ShapeObject) {
        if (mVgTitleIcons != null) {

            mVgTitleIcons!!.visibility = View.GONE

            val iconsName = CommonUtils.getIconNames(shape)

            if (iconsName != null && !iconsName.isEmpty()) {
                mVgTitleIcons?.visibility = View.VISIBLE
                mTitleView?.visibility = View.GONE
                mVgTitleIcons?.removeAllViews()

                val numberOfIcons = iconsName.size
                for (i in 0..numberOfIcons - 1) {
                    // A new row is created at every fourth icon, and each icon is added to the
                    // current last row.
                    if (i % 4 == 0) {
                        val llIconsRows = LinearLayout(mVgTitleIcons!!.getContext())
                        val layoutParamsRow = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT)
                        llIconsRows.layoutParams = layoutParamsRow
                        llIconsRows.orientation = LinearLayout.HORIZONTAL
                        mVgTitleIcons!!.addView(llIconsRows)
                    }
                    val rowIndex = mVgTitleIcons!!.childCount - 1
                    val llIconsRows = mVgTitleIcons!!.getChildAt(rowIndex) as LinearLayout
                    val ivIcon = ImageView(mVgTitleIcons!!.getContext())
                    val layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
                    // Icons at index 0, 4, 8 and so on get no left margin. All others are spaced
                    // by the standard margin.
                    layoutParams.setMargins(if (i % 4 == 0) 0 else margin, 0, 0, 0)
                    ivIcon.layoutParams = layoutParams
                    ivIcon.scaleType = ImageView.ScaleType.FIT_XY
                    CommonUtils.getImageLoader().displayImage(imagesDir + iconsName[i], ivIcon)
                    llIconsRows.addView(ivIcon)

                }
                return
            }
        }
        // Reached when there is no icon container or the shape has no icon names. In that case the
        // shape's name is used as a text title.
        mTitleView!!.visibility = View.VISIBLE
        setTitle(shape.name)
    }

    // set title
    private fun setTitle(title: String?) {
        if (title == null || title.length == 0) {
            mTitleView!!.text = ""
            mTitleView!!.visibility = View.GONE
            return
        }
        mTitleView!!.visibility = View.VISIBLE
        // Long titles are cut off after three lines.
        mTitleView!!.maxLines = 3
        mTitleView!!.text = title
    }

    // set category
    private fun setCategory(cat: String?) {
        if (cat == null || cat.length == 0) {
            mCatView!!.text = ""
            mCatView!!.visibility = View.GONE
            return
        }
        mCatView!!.visibility = View.VISIBLE
        mCatView!!.text = cat
    }

    // set description
    private fun setDescription(description: String?) {
        if (description == null || description.length == 0) {
            mDescriptionView!!.text = ""
            mDescriptionView!!.visibility = View.GONE
            return
        }
        mDescriptionView!!.visibility = View.VISIBLE
        mDescriptionView!!.text = description
    }

    /**
     * Determines balloon layout and position
     * @param pos screen point the balloon is anchored to (bottom center)
     */
    fun updatePosition(pos: Point) {
        // adjust font size (larger than default)
        this.setTextSize(14f)
        // adjust margins (none)
        this.setPadding(0, 0, 0, 0)
        // determine screen dimensions
        val display = (Application.getInstance().
                getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)
        // measure it (determine size of widgets & general container that will be created based on the data set above)
        measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.AT_MOST))

        Log.d("GLRenderer", "Used balloon coords: " + pos.x + " / " + pos.y)

        // Left and top padding place the balloon so its bottom center sits on pos. Example: pos
        // (500, 400) and a measured size of 200x80 give padding (400, 320). Near the left or top
        // edge these values go negative.
        this.setPadding((pos.x - measuredWidth * 0.5).toInt(), pos.y - measuredHeight, 0, 0)

        // Holds left, top, right and bottom of the balloon in this view's coordinates. With the
        // example above this is (400, 320, 600, 400). The balloon's own measured size is used
        // here, not this view's.
        coords = intArrayOf(this.paddingLeft, this.paddingTop, this.paddingLeft + mBalloon!!.measuredWidth, this.paddingTop + mBalloon!!.measuredHeight)

        position = pos
    }

    /**
     * Sets up the balloon button based on the concerned shape feature.
     * It is enabled for webcams, shapes with html info or a link and shapes with audio;
     * in all other cases the button is removed
     */
    private fun setupButtonFunctionality() {
        // Checks run in order: webcam, then html_info, then link, then audio. For the first three
        // an empty Intent is stored so that intent is non-null. For audio alone, intent stays null
        // from the start of initWithShape.
        if (shapeDatabaseAPI.getClass(shape!!.getID()).equals("webcam")) {
            intent = Intent()

            mBalloonContainer?.setOnClickListener(this)
            mMorePic?.visibility = View.VISIBLE
        } else if (shape!!.hasAttribute("html_info") && shape!!.getAttributeValue("html_info") != "") {
            intent = Intent()
            mBalloonContainer?.setOnClickListener(this)
            mMorePic?.visibility = View.VISIBLE
        } else if (shape!!.hasAttribute("link") && shape!!.getAttributeValue("link") != "") {
            intent = Intent()

            mBalloonContainer?.setOnClickListener(this)
            mMorePic?.visibility = View.VISIBLE
        } else if (audioUri != Uri.EMPTY) {
            mBalloonContainer?.setOnClickListener(this)
            mMorePic?.visibility = View.VISIBLE
        } else {
            // This turns clicks off without removing a listener set by an earlier init.
            mBalloonContainer?.isClickable = false
            mMorePic?.visibility = View.GONE
            Log.d(TAG, "Removed MoreButton (no additional info)")
        }
    }

    // update title text size
    fun setTextSize(size: Float) {
        mTitleView!!.setTextSize(size)
    }

    // react on click if on this balloon
    override fun onClick(v: View) {
        // let the application handle the click on this balloon
        Application.getInstance().onClickBalloonOverlay(this)
    }

    // set screen dimensions
    fun setScreenDim(width: Int, height: Int) {
        this.screen_width = width
        this.screen_height = height
    }

    companion object {
        private var TAG = BalloonOverlayView::class.java.simpleName

        // set maximum width of balloon
        var sMaxBalloonWidth: Int = 0
    }

}
