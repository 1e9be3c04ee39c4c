/*
 * Manages the app's on-device SQLite database. It names tables and columns, builds the schema in
 * numbered steps, and fills catalogue tables from an encrypted, zipped asset. onCreate runs each
 * schema step in turn. onUpgrade steps forward from the stored version to 11, each step raising
 * oldVersion so the next block fires, then reloads the Models table from the asset.
 * loadInitialData and forceLoadData both decrypt and unzip the same pack and pass each matching
 * entry to importData, which replaces one table's rows inside a transaction. Schema steps mix raw
 * SQL with ORMLite TableUtils calls on entity classes.
 */
package com.melribex.brickguide.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.melribex.brickguide.cipher.CipherKey;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.Banner;
import com.melribex.brickguide.entity.Conversation;
import com.melribex.brickguide.entity.Feedback;
import com.melribex.brickguide.entity.LegoTheme;
import com.melribex.brickguide.entity.Medal;
import com.melribex.brickguide.entity.Message;
import com.melribex.brickguide.entity.ModelImage;
import com.melribex.brickguide.entity.PointTransaction;
import com.melribex.brickguide.entity.UserInfo;
import com.melribex.brickguide.entity.UserMedal;
import com.melribex.brickguide.util.DBUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Extends OrmLiteSqliteOpenHelper, so the helper callbacks get both a raw SQLiteDatabase for
 * execSQL and an ORMLite ConnectionSource for TableUtils.
 */
public class LegoDBHelper extends OrmLiteSqliteOpenHelper
{
	private static final String TAG = "LegoDBHelper";

	// Define app field names constants
	//// Common apply field
	public final static String FIELD_CODE = "Code";
	public final static String FIELD_NAME_EN_US = "Name_en_US";
	public final static String FIELD_NAME_ZH_CN = "Name_zh_CN";
	public final static String FIELD_NAME_ZH_TW = "Name_zh_TW";
	public final static String FIELD_ID = "ID";
	public final static String FIELD_TIMESTAMP = "TimeStamp";

	//// Table: Parts field
	public final static String FIELD_PART_ID = "PartId";
	public final static String FIELD_DESIGN_ID = "DesignId";
	public final static String FIELD_COLOR_ID = "ColorId";
	public final static String FIELD_NAME = "Name";
	public final static String FIELD_CATEGORY = "Category";
	public final static String FIELD_IMAGE_LARGE = "ImageLarge";
	public final static String FIELD_IMAGE_SMALL = "ImageSmall";

	//// Table: DesignIdMap, PartIdMap
	public final static String FIELD_MAP_ID = "MapId";

	//// Table: SimilarColors
	public final static String FIELD_SIM_COLOR_ID = "SimColorId";

	//// Table: Themes
	//// Table: Category

	//// Table: Products
	public final static String FIELD_SET_NUMBER = "SetNumber";
	public final static String FIELD_PRODUCT_ID = "ProductId";
	public final static String FIELD_THEME = "Theme";
	public final static String FIELD_AGE_RANGE = "AgeRange";
	public final static String FIELD_YEAR = "Year";
	public final static String FIELD_BRICK_QUANTITY = "BrickQuantity";
	public final static String FIELD_MINIFIG = "minifigs";
	public final static String FIELD_RATING = "Rating";

	//// Table: ProductParts, ModelParts
	public final static String FIELD_QUANTITY = "Quantity";

	//// Table: ProductModels
	public final static String FIELD_MODEL_ID = "ModelId";

	//// Table: Models
	public final static String FIELD_AUTHOR = "Author";
	/**
	 * The value is spelled "Vesion" to match the column created in createTableV9, so queries built
	 * from this constant work only while both spellings stay the same.
	 */
	public final static String FIELD_VERSION = "Vesion";
	public final static String FIELD_RELEASE_DATE = "ReleaseDate";
	public final static String FIELD_FILENAME = "Filename";
	//// FIELD: BrickQuantity
	//// FIELD: Rating
	public final static String FIELD_FILE_SIZE = "FileSize";
	public final static String FIELD_FILE_MD5 = "FileMD5";
	public final static String FIELD_FILE_MD5_LOCAL = "FileMD5Local";
	/**
	 * These snake_case values match the Models columns in createTableV9 exactly, since SQLite
	 * column lookups use these strings as written.
	 */
	public final static String FIELD_POINT_PRICE = "point_price";
	public final static String FIELD_LEVEL = "level";
	public final static String FIELD_DESCRIPTION = "Description";
	public final static String FIELD_IMAGE_COUNT = "image_count";
	//// FIELD: TimeStamp


	//// Table: SearchHistory
	public final static String FIELD_SEARCH_TYPE = "SearchType";
	public final static String FIELD_SEARCH_TEXT = "SearchText";
	//// FIELD: TimeStamp

	//// Table: ModelDynamicData, ProductDynamicData
	//// FIELD: ID
	public final static String FIELD_LIKE = "likeCount";
	//// FIELD: Rating
	public final static String FIELD_RATE_TIMES = "RateTimes";
   //// FILED: TimeStamp

	//// Table: CommonData
	//// FIELD: ID
	public final static String FIELD_DATA_TYPE = "DataType";
	public final static String FIELD_DATA_ID = "DataID";
	public final static String FIELD_DATA_TEXT = "DataText";

	//// Table: PushMessage
	//// FIELD: ID
	public final static String FIELD_TITLE = "Title";
	public final static String FIELD_MESSAGE = "Message";
	public final static String FIELD_RAW_JSON = "RawJson";
	//// FILED: TimeStamp

	//// Table: DynamicData
	//// FIELD: ID
	public final static String FIELD_ITEM_TYPE = "ItemType";
	public final static String FIELD_ITEM_ID = "ItemId";
	//// FIELD: likeCount
	//// FIELD: Rating
	//// FIELD: RateTimes
	//// FILED: TimeStamp

	//// Table: Favorite
	//// FIELD: ID
	//// FIELD: ItemType
	//// FIELD: ItemId
	public final static String FIELD_SUBMIT_TIMESTAMP = "submit_timestamp";
	public final static String FIELD_UPDATE_TIMESTAMP = "UpdateTimestamp";
	public final static String FIELD_VIEW_TIMESTAMP = "ViewTimestamp";

	//// Table: ItemPrice
	//// FIELD: ID
	//// FIELD: ItemType
	//// FIELD: ItemId
	//// FIELD: ItemName
	public final static String FIELD_PRICE = "Price";

	//// Table: PaymentPrice
	//// FIELD: ID
	//// FIELD: ItemId
	//// FIELD: ItemName
	//// FIELD: Price
	public final static String FIELD_AMOUNT = "Amount";

	//// Table User
	public final static String FIELD_USER_ID = "user_id";
	//// FIELD: Name
	public final static String FIELD_MOBILE = "mobile";
	public final static String FIELD_EMAIL = "email";
	public final static String FIELD_BALANCE = "Balance";
	public final static String FIELD_STATUS = "Status";

	//// Table PointTransaction
	public final static String FIELD_ACTION_TYPE = "ActionType";
	public final static String FIELD_COUNT = "RecCount";

	//// Table Medal
	//// FIELD: Category
	//// FIELD: Description
	//// FIELD: Status

	//// Table Album
	//// FIELD: Title
	public final static String FIELD_CONTENT = "Content";

	//// Table Message
	public final static String FIELD_SENDER_NAME = "sender_name";
	public final static String FIELD_SENDER_ID = "sender_id";
	public final static String FIELD_RECEIVER_ID = "receiver_id";
	public final static String FIELD_RECEIVER_NAME = "receiver_name";
	public final static String FIELD_READ = "read";
	public final static String FIELD_MSG_TYPE = "msg_type";
	//// FIELD: TimeStamp

	public final static String FIELD_URL = "Url";
	//// FIELD: Title
	//// FIELD: Description
	//// FIELD: Status
	//// FIELD: ItemId
	public final static String FIELD_ITEM_NAME = "ItemName";
	//// FIELD: Price
	public final static String FIELD_INDEX_LETTER = "index_letter";

	//// Table: UserMedal
	//// FIELD: UserId
	//// FIELD: ID
	public final static String FIELD_MEDAL_CODE = "medal_code";

	//// Table Feedback
	//// FIELD: ID
	//// FIELD: Content
	public final static String FIELD_ROLE = "Role";
	//// FIELD: Status
	//// FIELD: TimeStamp

	public final static String FIELD_APP_NAME = "app_name";
	public final static String FIELD_APP_VER_NAME = "app_ver_name";
	public final static String FIELD_APP_VER_CODE = "app_ver_code";
	public final static String FIELD_DEV_BRAND = "dev_brand";
	public final static String FIELD_DEV_UUID = "dev_uuid";
	public final static String FIELD_DEV_MODEL = "dev_model";
	public final static String FIELD_DEV_SDK_VER = "dev_sdk_ver";
	public final static String FIELD_DEV_OS_NAME = "dev_os_name";
	public final static String FIELD_DEV_OS_VER = "dev_os_ver";
	public final static String FIELD_EXTRA_DATA = "extra_data";
	public final static String FIELD_MAC = "Mac";
	public final static String FIELD_USER_NAME = "user_name";
	public final static String FIELD_ACTIVE = "active";

	//// Table ModelImage
	//// FIELD: ID
	//// FIELD: ModelId
	//// FIELD: Url
	//// FIELD: TimeStamp

	public final static String TABLE_PARTS = "Parts";
	/**
	 * The CREATE statements in this class spell these table names out in backticks instead of
	 * using the constants, so renaming a constant does not rename the table it refers to.
	 */
	public final static String TABLE_DESIGN_ID_MAP = "DesignIdMap";
	public final static String TABLE_PART_ID_MAP = "PartIdMap";
	public final static String TABLE_SIM_COLORS = "SimilarColors";
	public final static String TABLE_THEMES = "Themes";
	public final static String TABLE_CATEGORY = "Category";
	public final static String TABLE_PRODUCTS = "Products";
	public final static String TABLE_PRODUCT_PARTS = "ProductParts";
	public final static String TABLE_PRODUCT_MODELS = "ProductModels";
	public final static String TABLE_MODEL_PARTS = "ModelParts";
	public final static String TABLE_SEARCH_HISTORY = "SearchHistory";
	public final static String TABLE_MODEL_DYNAMIC_DATA = "ModelDynamicData";
	public final static String TABLE_PRODUCT_DYNAMIC_DATA = "ProductDynamicData";
	public final static String TABLE_COMMON_DATA = "CommonData";
	public final static String TABLE_PUSH_MESSAGE = "PushMessage";
	public final static String TABLE_DYNAMIC_DATA = "DynamicData";
	public final static String TABLE_FAVORITE = "Favorite";
	public final static String TABLE_ITEM_PRICE = "ItemPrice";
	public final static String TABLE_PAYMENT_PRICE = "PaymentPrice";
	public final static String TABLE_POINT_TRANSACTION = "PointTransaction";
	public final static String TABLE_USER_MEDAL = "UserMedal";
	public final static String TABLE_MEDAL = "Medal";
	public final static String TABLE_ALBUM = "Album";
	public final static String TABLE_MESSAGE = "Message";
	public final static String TABLE_BANNER = "Banner";
	public final static String TABLE_FEEDBACK = "Feedback";
	public final static String TABLE_MODELS = "Models";
	public final static String TABLE_MODEL_IMAGE = "ModelImage";

	/**
	 * Changing this file name makes the helper open a different, empty database and run onCreate
	 * again.
	 */
	private final static String DATABASE_NAME = "lgdata.db";
	/**
	 * onUpgrade walks one step at a time from the stored version up to this value, so each
	 * increase needs a matching createTableVn step in both onCreate and onUpgrade.
	 */
	private final static int DATABASE_VERSION = 11;

	private static LegoDBHelper _instance = null;

	/**
	 * When true, loadInitialData skips the Products and Models pack entries. The default, false,
	 * imports every entry that has an exporter.
	 */
	private boolean debugMode = false;

	/**
	 * Holds the application context, which is needed to open assets in the load methods, so the
	 * helper does not keep the caller's component alive.
	 */
	private Context context;


	public LegoDBHelper(Context context){
		// A null cursor factory means SQLite's default cursors are used.
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)
	{
		// A fresh install runs every step in order, so a later drop replaces what an earlier step
		// made: V2 rebuilds PushMessage and V9 rebuilds Feedback. V8 is left out because its body
		// is empty.
		createTableV1(db);
		createTableV2(db);
		createTableV3(db);
		createTableV4(db, connectionSource);
		createTableV5(db, connectionSource);
		createTableV6(db, connectionSource);
		createTableV7(db, connectionSource);
		createTableV9(db, connectionSource);
		createTableV10(db, connectionSource);
		createTableV11(db, connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		// Each block runs its step and then increments oldVersion, so any earlier version falls
		// through every later block. For example, oldVersion 7 runs V8, V9, V10 and then V11. A
		// starting value outside 1 to 10 runs no step.
		if(oldVersion == 1){
			createTableV2(db);
			oldVersion++;
		}

		if(oldVersion == 2){
			createTableV3(db);
			oldVersion++;
		}

		if(oldVersion == 3){
			createTableV4(db, connectionSource);
			oldVersion++;
		}

		if(oldVersion == 4){
			createTableV5(db, connectionSource);
			oldVersion++;
		}

		if(oldVersion == 5){
			createTableV6(db, connectionSource);
			oldVersion++;
		}

		if(oldVersion == 6){
			createTableV7(db, connectionSource);
			oldVersion++;
		}

		if(oldVersion == 7){
			createTableV8(db, connectionSource);
			oldVersion++;
		}

		if(oldVersion == 8){
			createTableV9(db, connectionSource);
			oldVersion++;
		}

		if(oldVersion == 9){
			createTableV10(db, connectionSource);
			oldVersion++;
		}

		if(oldVersion == 10){
			createTableV11(db, connectionSource);
			oldVersion++;
		}

		// Runs after every upgrade, whatever the starting version. Exceptions are printed and
		// swallowed, so a failed reload does not abort the upgrade. V9 recreates Models empty, so
		// a database upgraded from below 9 depends on this reload for its model rows.
		try {
			forceLoadData(db, "Models");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses plain CREATE without IF NOT EXISTS, so it only suits an empty database; onCreate is the
	 * only caller.
	 */
	private void createTableV1(SQLiteDatabase db){
		// Create table and indexes
		db.execSQL("CREATE TABLE `Parts` ( `PartId`	INTEGER PRIMARY KEY, `DesignId`	INTEGER, `ColorId`	INTEGER, `Name`	TEXT, `Category`	TEXT, `ImageLarge`	TEXT, `ImageSmall`	TEXT, `TimeStamp`	INTEGER )");
		db.execSQL("CREATE TABLE `DesignIdMap` (`ID`	INTEGER PRIMARY KEY AUTOINCREMENT,`DesignId` INTEGER,`MapId` INTEGER,`TimeStamp` INTEGER)");
		db.execSQL("CREATE TABLE `PartIdMap` (`ID`	INTEGER PRIMARY KEY AUTOINCREMENT,`PartId` INTEGER, `MapId` INTEGER, `TimeStamp` INTEGER )");
		db.execSQL("CREATE TABLE `SimilarColors` ( `ID`	INTEGER PRIMARY KEY AUTOINCREMENT, `ColorId` INTEGER, `SimColorId` INTEGER, `TimeStamp` INTEGER )");
		db.execSQL("CREATE TABLE `Themes` ( `Code` TEXT PRIMARY KEY, `Name_en_US` TEXT, `Name_zh_CN` TEXT, `Name_zh_TW` TEXT, `TimeStamp` INTEGER )");
		db.execSQL("CREATE TABLE `Category` ( `Code` TEXT PRIMARY KEY, `Name_en_US` TEXT, `Name_zh_CN` TEXT, `Name_zh_TW` TEXT, `TimeStamp` INTEGER )");
		db.execSQL("CREATE TABLE `Products` ( `SetNumber` TEXT  PRIMARY KEY, `ProductId` INTEGER, `Name_en_US` TEXT, `Name_zh_CN` TEXT, `Name_zh_TW` TEXT, `Theme` TEXT, `AgeRange` TEXT, `Year` INTEGER, `BrickQuantity` INTEGER, `minifigs` INTEGER, `Rating` REAL, `TimeStamp` INTEGER )");
		db.execSQL("CREATE TABLE `ProductParts` (`ID`	INTEGER PRIMARY KEY AUTOINCREMENT,`SetNumber` TEXT, `PartId` INTEGER, `Quantity` INTEGER)");
		db.execSQL("CREATE TABLE `ProductModels` (`ID`	INTEGER PRIMARY KEY AUTOINCREMENT,`SetNumber` TEXT, `ModelId` INTEGER, `TimeStamp` INTEGER )");
		db.execSQL("CREATE TABLE `ModelParts` (`ID`	INTEGER PRIMARY KEY AUTOINCREMENT,`ModelId` INTEGER, `PartId` INTEGER, `Quantity` INTEGER)");
		db.execSQL("CREATE TABLE `SearchHistory` (`ID`	INTEGER PRIMARY KEY AUTOINCREMENT,`SearchType` INTEGER, `SearchText` TEXT, `TimeStamp` INTEGER)");
		db.execSQL("CREATE TABLE `ModelDynamicData` ( `ModelId` INTEGER PRIMARY KEY, `likeCount` INTEGER, `Rating`	REAL, `RateTimes` INTEGER, `TimeStamp` INTEGER )");
		db.execSQL("CREATE TABLE `CommonData` (`ID`	INTEGER PRIMARY KEY AUTOINCREMENT,`DataType` INTEGER, `DataID` INTEGER, `DataText` TEXT )");
		db.execSQL("CREATE TABLE `PushMessage` (`ID`	INTEGER PRIMARY KEY AUTOINCREMENT,`Title` TEXT, `Message` TEXT, `RawJson` TEXT, `TimeStamp` INTEGER)");
		db.execSQL("CREATE TABLE `ProductDynamicData` ( `ID` INTEGER PRIMARY KEY, `likeCount` INTEGER, `Rating`	REAL, `RateTimes` INTEGER, `TimeStamp` INTEGER )");
		db.execSQL("CREATE TABLE `ItemPrice` ( `ID` INTEGER PRIMARY KEY, `ItemType` INTEGER, `ItemId` INTEGER, `ItemName` TEXT, `Price` INTEGER, `TimeStamp` INTEGER )");
		db.execSQL("CREATE TABLE `PaymentPrice` ( `ID` INTEGER PRIMARY KEY, `ItemId` INTEGER, `ItemName` TEXT, `Price` INTEGER, `Amount` INTEGER, `TimeStamp` INTEGER )");


		db.execSQL("CREATE INDEX `idx_parts_designid_color` ON `Parts` (`DesignId` ASC,`ColorId` ASC)");
		db.execSQL("CREATE INDEX `idx_partIdMap_PartId` ON `PartIdMap` (`PartId` ASC);");
		db.execSQL("CREATE INDEX `idx_partIdMap_MapId` ON `PartIdMap` (`MapId` ASC);");
		db.execSQL("CREATE INDEX `idx_desingIdMap_DesignId` ON `DesignIdMap` (`DesignId` ASC);");
		db.execSQL("CREATE INDEX `idx_desingIdMap_MapId` ON `DesignIdMap` (`MapId` ASC);");
		db.execSQL("CREATE INDEX `idx_modelParts_modelId` ON `ModelParts` (`ModelId` ASC);");
		db.execSQL("CREATE INDEX `idx_productParts_modelId` ON `ProductParts` (`SetNumber` ASC);");
	}

	private void createTableV2(SQLiteDatabase db){
		db.execSQL("CREATE TABLE `Feedback` ( `ID`	INTEGER PRIMARY KEY, `Content`	TEXT, `Role`	INTEGER, `TimeStamp`	INTEGER )");
		db.execSQL("CREATE INDEX `idx_Feedback_TimeStamp` ON `Feedback` (`TimeStamp` ASC);");
		// PushMessage is dropped and rebuilt to add the read column, which discards any stored
		// push messages.
		db.execSQL("DROP TABLE IF EXISTS `PushMessage` ");
		db.execSQL("CREATE TABLE `PushMessage` (`ID`	INTEGER PRIMARY KEY AUTOINCREMENT,`Title` TEXT, `Message` TEXT, `RawJson` TEXT, `read` INTEGER, `TimeStamp` INTEGER)");
	}

	private void createTableV3(SQLiteDatabase db){
		db.execSQL("CREATE TABLE `DynamicData` ( `ID`	INTEGER PRIMARY KEY AUTOINCREMENT, `ItemType` TEXT, `ItemId` INTEGER, `likeCount` INTEGER, `Rating`	REAL, `RateTimes` INTEGER, `TimeStamp` INTEGER )");
		db.execSQL("CREATE INDEX `idx_item_type_item_id` ON `DynamicData` (`ItemType` ASC,`ItemId` ASC)");
		// Favorite's ID is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse
		// the IDs of deleted rows.
		db.execSQL("CREATE TABLE `Favorite` ( `ID`	INTEGER PRIMARY KEY, `ItemType` TEXT, `ItemId` INTEGER, `TimeStamp` INTEGER, `submit_timestamp` INTEGER, `UpdateTimestamp` INTEGER, `ViewTimestamp` INTEGER )");
	}

	private void createTableV4(SQLiteDatabase db, ConnectionSource connectionSource){
		// SQLException from TableUtils is only printed, so the calling chain goes on and the
		// version still advances even if the table was not created.
		try {
			TableUtils.createTable(connectionSource, Conversation.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void createTableV5(SQLiteDatabase db, ConnectionSource connectionSource){
		try {
			// With ignoreErrors set to true, dropping a table that does not exist yet is not an
			// error, so this step also works on a fresh database.
			TableUtils.dropTable(connectionSource, LegoTheme.class, true);
			TableUtils.createTable(connectionSource, LegoTheme.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void createTableV6(SQLiteDatabase db, ConnectionSource connectionSource){
		try {
			TableUtils.createTable(connectionSource, PointTransaction.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Repeats V5's drop and recreate, so on upgrade the LegoTheme table is emptied and rebuilt
	 * from the entity's current field mapping.
	 */
	private void createTableV7(SQLiteDatabase db, ConnectionSource connectionSource){
		try {
			TableUtils.dropTable(connectionSource, LegoTheme.class, true);
			TableUtils.createTable(connectionSource, LegoTheme.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The body is empty, so the step from 7 to 8 changes nothing and onUpgrade moves straight on
	 * to V9.
	 */
	private void createTableV8(SQLiteDatabase db, ConnectionSource connectionSource){
	}

	private void createTableV9(SQLiteDatabase db, ConnectionSource connectionSource){
		// Catches Exception rather than only the checked SQLException, so a failing raw execSQL
		// below is also swallowed. Statements after a failing call are skipped.
		try {
			TableUtils.createTable(connectionSource, Banner.class);
			TableUtils.createTable(connectionSource, ModelImage.class);

			TableUtils.dropTable(connectionSource, Feedback.class, true);
			TableUtils.createTable(connectionSource, Feedback.class);

			// Dropping Models loses its existing rows; the forceLoadData call at the end of
			// onUpgrade refills them from the pack.
			db.execSQL("DROP TABLE IF EXISTS `Models` ");
			db.execSQL("CREATE TABLE `Models` ( `ModelId` INTEGER PRIMARY KEY, `Name_en_US` TEXT, `Name_zh_CN` TEXT, `Name_zh_TW` TEXT, `Author` TEXT, `Vesion` TEXT, `Category` TEXT, `ReleaseDate` TEXT, `Filename` TEXT, `BrickQuantity` INTEGER, `Rating` REAL, `FileSize` INTEGER, `FileMD5` TEXT, `FileMD5Local` TEXT, `point_price` INTEGER, `level` INTEGER, `Description` TEXT, `image_count` INTEGER, `TimeStamp` INTEGER )");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createTableV10(SQLiteDatabase db, ConnectionSource connectionSource){
		// Everything runs in order inside one try, so an exception from any call, such as creating
		// a table that already exists, skips the calls after it, including the Album rebuild.
		try {
			TableUtils.dropTable(connectionSource, UserInfo.class, true);
			TableUtils.createTable(connectionSource, UserInfo.class);
			TableUtils.createTable(connectionSource, Medal.class);
			TableUtils.createTable(connectionSource, UserMedal.class);

			TableUtils.dropTable(connectionSource, Album.class, true);
			TableUtils.createTable(connectionSource, Album.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createTableV11(SQLiteDatabase db, ConnectionSource connectionSource){
		try {
			// Drop and recreate clears every stored Message row on upgrade.
			TableUtils.dropTable(connectionSource, Message.class, true);
			TableUtils.createTable(connectionSource, Message.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reports true once Parts holds at least one row, as counted by DBUtils.getRecordCount. An
	 * empty Parts table reads as not yet loaded.
	 */
	public boolean dataInitialized(){
		SQLiteDatabase db = getReadableDatabase();
		return DBUtils.getRecordCount(db, TABLE_PARTS) > 0;
	}


	/**
	 * Replaces every row of exporter.appTableName with the rows read from inputStream. Binding
	 * follows the order of exporter.fields, so the stream's field order must match that array.
	 */
	public void importData(SQLiteDatabase db, InputStream inputStream, TableExporter.TableExportDefine exporter){
		Log.i(TAG, "Import data of " + exporter.appTableName);

		long start_time = System.currentTimeMillis();

		// Clear table data
		String SqlClear = "DELETE FROM " + exporter.appTableName;

		// Compile insert SQL
		String fieldSql = "";
		String valueSql = "";
		// Builds the column list and placeholders in step. For example, fields Code and Name_en_US
		// give "Code, Name_en_US" and "?, ?". An empty fields array would give empty lists.
		for(int i = 0; i < exporter.fields.length; i++){
			if(!TextUtils.isEmpty(fieldSql)){
				fieldSql += ", ";
			}

			fieldSql += exporter.fields[i].name;

			if(!TextUtils.isEmpty(valueSql)){
				valueSql += ", ";
			}
			valueSql += "?";
		}

		// Compile insert data
        String sqlInsert = String.format("INSERT INTO %s (%s) VALUES(%s)", exporter.appTableName, fieldSql, valueSql);
        Log.i(LegoDBHelper.TAG, sqlInsert);

        // Compiled once and reused for every row; bindings are cleared and refilled per row.
        SQLiteStatement statement = db.compileStatement(sqlInsert);

        // This wrapper is never closed, so the caller's zip stream stays open for its next entry.
        // The expected layout is a 4-byte big-endian row count followed by each row's fields in
        // exporter.fields order.
        DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream));

		// Get record count
        int count = 0;
        try {
            // If the count cannot be read, the method returns before the transaction and the
            // DELETE, so the table's existing rows stay as they were.
            count = dataInputStream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
            statement.close();
            return;
        }

		// When the caller already holds a transaction, Android nests this one, and changes are
		// committed only when the outermost transaction ends successfully.
		db.beginTransaction();
		try {
			// Clear table
			db.execSQL(SqlClear);

			// Counts only inserts that returned a row ID, and the loop stops once that reaches the
			// count read from the stream header.
			int insertCount = 0;
			// Read data to table until the expected number of rows has been inserted
			while(insertCount < count){

				// Clearing first makes a field with an unknown type code bind NULL, rather than
				// keep the previous row's value.
				statement.clearBindings();

				try {
					for (int j = 0; j < exporter.fields.length; j++) {
						// Type 1 reads a 2-byte length plus modified UTF-8, 2 reads a 4-byte int,
						// and 3 reads a 4-byte float widened to double. Any other code binds
						// nothing and reads no bytes.
						switch (exporter.fields[j].type) {
							// String field
							case 1:
								statement.bindString(j + 1, dataInputStream.readUTF());
								break;

							// Integer field
							case 2:
								statement.bindLong(j + 1, dataInputStream.readInt());
								break;

							// Float field
							case 3:
								statement.bindDouble(j + 1, dataInputStream.readFloat());
								break;
						}
					}
				} catch (IOException e) {
					// Returning here skips setTransactionSuccessful, so the finally block rolls
					// back the DELETE and the inserts. Under Android's nested transactions the
					// enclosing transaction then cannot commit either, although the caller gets no
					// exception.
					e.printStackTrace();
					return;
				}

				// executeInsert returns -1 when the insert fails, and such a row is not counted.
				long rowId = statement.executeInsert();
				if(rowId > -1){
					insertCount++;
				}
			}


			db.setTransactionSuccessful();

			Log.i(TAG, exporter.appTableName + " inserted: " + insertCount);
		} finally {
			// Closing the statement and ending the transaction in finally runs on both the normal
			// path and the early return.
			statement.close();
			db.endTransaction();
		}

		long curtime = System.currentTimeMillis();
		long timeUsed = curtime - start_time;

        // Integer division logs whole seconds, so a 1999 ms import logs 1.
        Log.i(TAG, "used time: " + timeUsed / 1000);
	}

	/**
	 * Loads every table the pack has an exporter for, using the helper's own writable database, so
	 * it must not be called from inside onCreate or onUpgrade.
	 */
	public void loadInitialData() throws Exception {
		Log.i(TAG, "loadInitialData()");

		SQLiteDatabase db = getWritableDatabase();

		// Open pack file
		InputStream inputStream = context.getAssets().open("pubdata.pd");

		// Create decipher
		Cipher cipher = null;

		// The data flows asset, then AES/CBC decryption, then a buffer, then unzip. Each entry is
		// one table's rows in the format importData reads. Key setup errors are thrown to the
		// caller.
		SecretKeySpec secKey = new SecretKeySpec(CipherKey.getModelPackKey(), "AES");
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secKey, new IvParameterSpec(CipherKey.getModelPackKey()));

		inputStream = new CipherInputStream(inputStream, cipher);

		InputStream inputStream2 = new BufferedInputStream(inputStream);

		// Create unzip stream
		ZipInputStream zipInputStream = new ZipInputStream(inputStream2);

		// One outer transaction wraps all entries, so the pack is committed all together or not at
		// all.
		db.beginTransaction();
		try{
			// Read file from pack
			ZipEntry entry = null;

			while((entry = zipInputStream.getNextEntry()) != null){
				String fileName = entry.getName();

				Log.i(TAG, "Depress: " + fileName);

				// In debug mode the Products and Models entries are passed over, and the following
				// getNextEntry call skips their bytes.
				if(isDebugMode() && (TextUtils.equals(fileName, LegoDBHelper.TABLE_PRODUCTS) || TextUtils.equals(fileName, LegoDBHelper.TABLE_MODELS))){
					continue;
				}

				// Found exporter
				TableExporter.TableExportDefine exporter = TableExporter.findExporter(fileName);

				// An entry with no exporter is logged and skipped; getNextEntry moves past its
				// unread bytes.
				if(exporter != null) {
					importData(db, zipInputStream, exporter);
				} else {
					Log.i(TAG, "Not found exporter for " + fileName);
				}
			}

			db.setTransactionSuccessful();
		} finally {
			// Closing the zip stream closes the whole chain down to the asset stream.
			zipInputStream.close();
			db.endTransaction();
		}
	}


	/**
	 * Takes db as a parameter because it runs from onUpgrade, where calling the helper's
	 * getWritableDatabase again would be a recursive open that Android rejects.
	 */
	public void forceLoadData(SQLiteDatabase db, String tableName) throws Exception {
		Log.i(TAG, "forceLoadData()");

		// Open pack file
		InputStream inputStream = context.getAssets().open("pubdata.pd");

		// Create decipher
		Cipher cipher = null;

		SecretKeySpec secKey = new SecretKeySpec(CipherKey.getModelPackKey(), "AES");
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secKey,  new IvParameterSpec(CipherKey.getModelPackKey()));

		inputStream = new CipherInputStream(inputStream, cipher);

		InputStream inputStream2 = new BufferedInputStream(inputStream);

		// Create unzip stream
		ZipInputStream zipInputStream = new ZipInputStream(inputStream2);

		db.beginTransaction();
		try{
			// Read file from pack
			ZipEntry entry = null;

			while((entry = zipInputStream.getNextEntry()) != null){
				String fileName = entry.getName();

				// Matches the entry name exactly against tableName, so "Models" finds only an
				// entry named exactly Models.
				if (!TextUtils.equals(fileName, tableName)) {
					continue;
				}

				Log.i(TAG, "Depress: " + fileName);

				// Found exporter
				TableExporter.TableExportDefine exporter = TableExporter.findExporter(fileName);

				if(exporter != null) {
					importData(db, zipInputStream, exporter);
				} else {
					Log.i(TAG, "Not found exporter for " + fileName);
				}
				// Stops after the first match, so the entries after it are never decompressed.
				break;
			}

			// Commits even when no entry matched; in that case no change was made to the database.
			db.setTransactionSuccessful();
		} finally {
			zipInputStream.close();
			db.endTransaction();
		}
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * Empties only the five catalogue tables that hold part, product and model data, leaving user
	 * tables such as Favorite and Message alone.
	 */
	public void clearData(){
		String[] tableNames = {
				TABLE_PRODUCTS, TABLE_PRODUCT_PARTS, TABLE_MODELS, TABLE_MODEL_PARTS, TABLE_PARTS
		};

		Log.i(TAG, "Clear database");

		SQLiteDatabase db = getWritableDatabase();
		// All five deletes share one transaction, so an error in any of them leaves every table
		// unchanged.
		db.beginTransaction();
		try {
			for (int i = 0; i < tableNames.length; i++) {
				String sql = "DELETE FROM " + tableNames[i];
				db.execSQL(sql);
				Log.i(TAG, String.format("Clear table %s", tableNames[i]));
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

    /**
     * Formats "offset, size" with Locale.US so the digits are always ASCII. For example, offset 20
     * and size 10 give "20, 10", which in SQLite's LIMIT a, b form skips 20 rows and returns 10.
     */
    public static String getLimitStr(final int offset, final int size){
        return String.format(Locale.US, "%d, %d", offset , size);
    }
}
