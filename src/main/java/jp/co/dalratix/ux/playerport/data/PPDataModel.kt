/*
 * Keeps the app's settings in one private SharedPreferences file and its instrument images and
 * manuals under an instruments folder in the app's files directory. init must run first. It sets
 * kPrefs and instrumentsDir, which are lateinit, so reading any property before init throws. Each
 * setting property reads its key with the default from its key/default pair and writes through the
 * private edit helper. The instrument list is stored as one JSON string, so addInstrument,
 * updateInstrument and removeInstrumentAt each read the whole list, change it and write it all
 * back.
 */
package jp.co.dalratix.ux.playerport.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PointF
import android.graphics.RectF
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * アプリの設定・値を保持するデータモデル
 */
object PPDataModel {
    /**
     * Set only by init; every setting property and the instrument list reads and writes through
     * it.
     */
    private lateinit var kPrefs: SharedPreferences

    /**
     * Holds the view state for one image slot. An empty imageName means the slot has no image, and
     * getImagePath turns that into an empty path.
     */
    data class ImageInfo(
        var imageName: String = "",
        var hasCropArea: Boolean = false,   // 切り取り済みの画像か否か
        var zoomScale: Float = 1f,          // ズーム率
        var zoomedRect: RectF = RectF(),    // 切り取り範囲
        var scrollPosition: PointF = PointF(),
        var orientation: Int = 0
    )

    /**
     * Stored as JSON inside instrumentList. Only the constructor values take part in the
     * data-class equals, copy and toString; imageInfoList does not.
     */
    data class Instrument(
        val id: Int,
        val modelSeries: String,
        val modelNumber: String,
        val serialNumber: String,
        val stockClass: String,
        val purchaseLoc: String,
        var isRegistered: Boolean,
        var isRegisterLater: Boolean) {

        companion object {
            @JvmStatic
            fun createImageName(id: Int): String {
                // システムに重複しないユニークなファイル名を返す
                var num = 0
                // Tries Img_0.jpg, Img_1.jpg and so on in the instrument's folder, so if Img_0.jpg
                // and Img_1.jpg exist it returns Img_2.jpg. Names are checked only against files
                // on disk, so two calls made before the first file is written return the same
                // name. It reads instrumentsDir, so init must have run.
                while (true) {
                    val imgName = "Img_$num.jpg"
                    val imgPath = "$instrumentsDir/$id/$imgName"
                    if (!File(imgPath).exists()) {
                        return imgName
                    }
                    num++
                }
            }
        }

        /**
         * Three fixed image slots, so 0 to 2 are the only valid indexes for getImagePath.
         */
        val imageInfoList:Array<ImageInfo> = arrayOf(ImageInfo(), ImageInfo(), ImageInfo())

        /**
         * Built anew on each read, in slot order, with empty strings kept for unused slots.
         */
        val imageNameList: ArrayList<String>
            get() {
                val nameList = ArrayList<String>()
                for (imageInfo in imageInfoList) {
                    nameList.add(imageInfo.imageName)
                }
                return nameList
            }

        /**
         * For id 5 and slot name Img_0.jpg the result is instrumentsDir/5/Img_0.jpg. An empty slot
         * gives an empty string, and an index outside 0 to 2 throws.
         */
        fun getImagePath(index:Int): String {
            val names = imageNameList
            val imageName = names[index]
            return if (imageName.isEmpty()) "" else "$instrumentsDir/$id/$imageName"
        }
    }


    private const val SHARED_PREFS_NAME = "PP_Preferences"
    private const val MODE =  Context.MODE_PRIVATE
    private const val INSTRUMENTS_DIR_NAME = "instruments"

    private lateinit var instrumentsDir: String

    /////////////////////////////////////////////////////
    private val kInitialRun = "InitialRun" to false
    /**
     * Each pair below holds a preference key and the default that its getter returns when the key
     * is absent.
     */
    private val kHomeViewVisited = "HomeViewVisited" to false
    private val kTopViewVisited = "TopViewVisited" to false
    private val kTopViewHeaderUpdated = "TopViewHeaderUpdated" to false
    private val kSignedIn = "SignedIn" to false
    private val kUseAnalytics = "UseAnalytics" to true

    private val kNextInstrumentID = "NextInstrumentID" to 0
    private val kTopViewInstrumentID = "TopViewInstrumentID" to 0
    private val kAuthToken = "AuthToken" to ""
    private val kUserID = "UserID" to ""
    private val kInstrumentList = "InstrumentList" to ""

    private val kCountRun = "CountRun" to 0
    private val kTunerCalibration = "TunerCalibration" to 440
    private val kTunerNote = "TunerNote" to 69
    private val kTunerViewVisited = "TunerViewVisited" to false
    private val kShowTunerCautionAlert = "ShowTunerCautionAlert" to false

    /////////////////////////////////////////////////////
    fun init(context: Context) {
        kPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE)

        //Instruments Folder
        val instrumentsFolder = File(context.filesDir, INSTRUMENTS_DIR_NAME)
        if (!instrumentsFolder.exists()) {
            instrumentsFolder.mkdirs()
        }
        // Stored as an absolute path; image and manual paths are built by appending /id/... to it.
        instrumentsDir = instrumentsFolder.absolutePath

        // Calibration: note 69 to 440 standard, until the user sets another
        if (!kPrefs.contains(kTunerCalibration.first)) {
            // Only the calibration key is checked, so tunerNote is written here only when
            // calibration was also absent. Both are written once, and after that their stored
            // values are kept.
            tunerCalibration = kTunerCalibration.second
            tunerNote = kTunerNote.second
        }
    }


    /**
     * Calls the member edit() with no arguments, runs the changes on that editor, then calls
     * apply. apply updates the in-memory values at once and writes to disk in the background, so a
     * read right after a set sees the new value.
     */
    private inline fun SharedPreferences.edit(operation: SharedPreferences.Editor.() -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }


    var isInitialRun: Boolean
        get() {
            return kPrefs.getBoolean(kInitialRun.first, kInitialRun.second)
        }
        set(value) {
            kPrefs.edit {
                putBoolean(kInitialRun.first, value)
            }
        }

    var isHomeViewVisited: Boolean
        get() {
            return kPrefs.getBoolean(kHomeViewVisited.first, kHomeViewVisited.second)
        }
        set(value) {
            kPrefs.edit {
                putBoolean(kHomeViewVisited.first, value)
            }
        }

    var isTopViewVisited: Boolean
        get() {
            return kPrefs.getBoolean(kTopViewVisited.first, kTopViewVisited.second)
        }
        set(value) {
            kPrefs.edit {
                putBoolean(kTopViewVisited.first, value)
            }
        }

    var isTopViewHeaderUpdated: Boolean
        get() {
            return kPrefs.getBoolean(kTopViewHeaderUpdated.first, kTopViewHeaderUpdated.second)
        }
        set(value) {
            kPrefs.edit {
                putBoolean(kTopViewHeaderUpdated.first, value)
            }
        }

    var isSignedIn: Boolean
        get() {
            return kPrefs.getBoolean(kSignedIn.first, kSignedIn.second)
        }
        set(value) {
            kPrefs.edit {
                putBoolean(kSignedIn.first, value)
            }
        }

    var useAnalytics: Boolean
        get() {
            return kPrefs.getBoolean(kUseAnalytics.first, kUseAnalytics.second)
        }
        set(value) {
            kPrefs.edit {
                putBoolean(kUseAnalytics.first, value)
            }
        }

    // Each read hands out a new ID and stores it as the last one used
    var nextInstrumentID: Int = kNextInstrumentID.second
        get() {
            // The stored value is the last ID handed out. With the default 0, the first call
            // returns 1, so 0 is never issued and can mean "no instrument", as manualsDir
            // assumes.
            var nextId = kPrefs.getInt(kNextInstrumentID.first, kNextInstrumentID.second)
            nextId += 1
            kPrefs.edit {
                putInt(kNextInstrumentID.first, nextId)
            }
            return nextId
        }
        private set

    var topViewInstrumentID: Int
        get() {
            return kPrefs.getInt(kTopViewInstrumentID.first, kTopViewInstrumentID.second)
        }
        set(value) {
            kPrefs.edit {
                putInt(kTopViewInstrumentID.first, value)
            }
        }

    /**
     * The type is nullable because getString is nullable. When the key is absent, the empty-string
     * default is returned.
     */
    var authToken: String?
        get() {
            return kPrefs.getString(kAuthToken.first, kAuthToken.second)
        }
        set(value) {
            kPrefs.edit {
                putString(kAuthToken.first, value)
            }
        }

    var userID: String?
        get() {
            return kPrefs.getString(kUserID.first, kUserID.second)
        }
        set(value) {
            kPrefs.edit {
                putString(kUserID.first, value)
            }
        }

    var countRun: Int
        get() {
            return kPrefs.getInt(kCountRun.first, kCountRun.second)
        }
        set(value) {
            kPrefs.edit {
                putInt(kCountRun.first, value)
            }
        }

    var tunerCalibration: Int
        get() {
            return kPrefs.getInt(kTunerCalibration.first, kTunerCalibration.second)
        }
        set(value) {
            kPrefs.edit {
                putInt(kTunerCalibration.first, value)
            }
        }

    var tunerNote: Int
        get() {
            return kPrefs.getInt(kTunerNote.first, kTunerNote.second)
        }
        set(value) {
            kPrefs.edit {
                putInt(kTunerNote.first, value)
            }
        }

    var isTunerViewVisited: Boolean
        get() {
            return kPrefs.getBoolean(kTunerViewVisited.first, kTunerViewVisited.second)
        }
        set(value) {
            kPrefs.edit {
                putBoolean(kTunerViewVisited.first, value)
            }
        }

    var isShowTunerCautionAlert: Boolean
        get() {
            return kPrefs.getBoolean(kShowTunerCautionAlert.first, kShowTunerCautionAlert.second)
        }
        set(value) {
            kPrefs.edit {
                putBoolean(kShowTunerCautionAlert.first, value)
            }
        }

    /**
     * Each read parses a fresh list, so changes to it are kept only when the list is assigned back
     * through the setter.
     */
    var instrumentList: ArrayList<Instrument>
        get() {
            val jsonInstrumentList = kPrefs.getString(kInstrumentList.first, kInstrumentList.second)
            // An absent key yields the empty default, which maps to an empty list without calling
            // Gson.
            return if (jsonInstrumentList.isNullOrEmpty()) {
                ArrayList()
            } else {
                // The TypeToken subclass keeps the generic element type, so Gson builds Instrument
                // objects rather than maps.
                val collectionType = object : TypeToken<ArrayList<Instrument>>() {}.type
                Gson().fromJson<ArrayList<Instrument>>(jsonInstrumentList, collectionType)
            }
        }
        set(value) {
            // The whole list, image slots included, is rewritten as one string on every set.
            val jsonInstrumentList = Gson().toJson(value)
            kPrefs.edit {
                putString(kInstrumentList.first, jsonInstrumentList)
            }
        }

    fun getInstrumentsDir(): String {
        return instrumentsDir
    }

    val manualsDir: String get() {
        var manualsDir = ""
        // Empty when the top view has no instrument (ID 0); for ID 3 the path is
        // instrumentsDir/3/manuals.
        if (instrumentsDir.isNotEmpty() && topViewInstrumentID != 0) {
            manualsDir = "$instrumentsDir/$topViewInstrumentID/manuals"
        }
        return manualsDir
    }

    val manualsDirFiles: MutableList<File> get() {
        val manuals = manualsDir
        if (manuals.isNotEmpty()) {
            val filesInDirList = File(manuals).listFiles().toMutableList()
            // Sorts newest first by last-modified time; a list of zero or one file is returned as
            // listed.
            if (filesInDirList.size > 1) {
                filesInDirList.sortByDescending { it.lastModified() }
            }
            return filesInDirList
        }
        return ArrayList()
    }

    fun clear() {
        // Removes every instrument folder with its images and manuals, then wipes every stored
        // key, so all getters fall back to their defaults. instrumentsDir keeps its path, and the
        // folder is only recreated when init runs again.
        File(instrumentsDir).deleteRecursively()
        val instruments = instrumentList
        instruments.clear()

        kPrefs.edit {
            clear()
        }
    }

    /////////////////////////////////////////////////////
    fun addInstrument(item: Instrument) {
        // Appends without checking for an existing id, so the caller must supply a new one, for
        // example from nextInstrumentID.
        val prevList = instrumentList
        prevList.add(item)
        instrumentList = prevList
    }

    fun updateInstrument(item: Instrument) {
        val prevList = instrumentList
        // Matches by id, so an item whose flags or images have changed still replaces its stored
        // entry.
        val index = prevList.indexOfFirst { it.id == item.id }
        // Replaces the entry at the same position, so the list order stays unchanged.
        prevList[index] = item
        instrumentList = prevList
    }

    fun removeInstrumentAt(index: Int) {
        val prevList = instrumentList
        // index is a position in the stored list order, as instrumentList returns it; an index
        // outside that list throws.
        prevList.removeAt(index)
        instrumentList = prevList
    }
}
