/*
 * Declares as static data which app tables can be exported and how. Each entry carries a display
 * name, the app's table name, the SQL that selects the rows, the SQL that counts them, and the
 * ordered list of typed columns. findExporter looks up an entry by app table name. The type codes
 * STRING, INT and FLOAT tag each column, so a consumer of a definition knows how to read each
 * value.
 */
package com.melribex.brickguide.db;

public class TableExporter {
	
	/**
	 * These are the column type codes used in Field.type. They are plain ints, so nothing here
	 * rejects any other value.
	 */
	public static final int STRING = 1;
	public static final int INT = 2;
	public static final int FLOAT = 3;
	
	/**
	 * One exported column: its name as it appears in the selected rows, plus one of the type codes
	 * above.
	 */
	public static class Field {
		public String name;
		public int type;
		
		public Field(String name, int type) {
			this.name = name;
			this.type = type;
		}
	}
	
	/**
	 * The constructor takes the select SQL before the count SQL. Both are strings, so swapping the
	 * two arguments would still compile.
	 */
	public static class TableExportDefine {
		
		public String name;
		public String appTableName;
		public String sqlSelect;
		/**
		 * Each count query aliases its result as rowcount and uses the same table and WHERE filter
		 * as sqlSelect, so the count matches the rows the select returns.
		 */
		public String sqlCount;
		public Field[] fields;
		
		public TableExportDefine(String name, String appTableName, String select, String count, Field[] fields) {
			this.name = name;
			this.appTableName = appTableName;
			this.sqlCount = count;
			this.sqlSelect = select;
			this.fields = fields;
		}
	}
	
	/**
	 * appTableName is only the lookup key and need not match the table in the SQL: DesignIdMap
	 * reads DesignIdMapPub and Products reads ProductsPub. Products and Models export only rows
	 * with Published=1, in both the select and the count. Field lists must name columns the select
	 * actually returns.
	 */
	public static final TableExportDefine[] exporters = {
		new TableExportDefine("颗粒", "Parts", 
				"SELECT * FROM Parts", 
				"SELECT COUNT(*) AS rowcount FROM Parts", 
				new Field[] {
					new Field("PartId", TableExporter.INT),
					new Field("DesignId", TableExporter.INT),
					new Field("ColorId", TableExporter.INT),
					new Field("TimeStamp", TableExporter.INT)
				}),
		
		new TableExportDefine("颗粒设计编码", "DesignIdMap", 
				"SELECT * FROM DesignIdMapPub", 
				"SELECT COUNT(*) AS rowcount FROM DesignIdMapPub", 
				new Field[] {
					new Field("DesignId", TableExporter.INT),
					new Field("MapId", TableExporter.INT),
					new Field("TimeStamp", TableExporter.INT)
				}),
		
		new TableExportDefine("颗粒编码", "PartIdMap", 
				"SELECT * FROM PartIdMap", 
				"SELECT COUNT(*) AS rowcount FROM PartIdMap", 
				new Field[] {
					new Field("PartId", TableExporter.INT),
					new Field("MapId", TableExporter.INT),
					new Field("TimeStamp", TableExporter.INT)
				}),	
		
		new TableExportDefine("颗粒颜色", "SimilarColors", 
				"SELECT * FROM SimilarColors", 
				"SELECT COUNT(*) AS rowcount FROM SimilarColors", 
				new Field[] {
					new Field("ColorId", TableExporter.INT),
					new Field("SimColorId", TableExporter.INT),
					new Field("TimeStamp", TableExporter.INT)
				}),		
		
		new TableExportDefine("产品", "Products", 
				"SELECT * FROM ProductsPub WHERE Published=1", 
				"SELECT COUNT(*) AS rowcount FROM ProductsPub WHERE Published=1", 
				new Field[] {
					new Field("SetNumber", TableExporter.STRING),
					new Field("ProductId", TableExporter.INT),
					new Field("Name_en_US", TableExporter.STRING),
					new Field("Name_zh_CN", TableExporter.STRING),
					new Field("Name_zh_TW", TableExporter.STRING),
					new Field("Theme", TableExporter.STRING),
					new Field("AgeRange", TableExporter.STRING),
					new Field("Year", TableExporter.INT),
					new Field("BrickQuantity", TableExporter.INT),
					new Field("minifigs", TableExporter.INT),
					new Field("TimeStamp", TableExporter.INT)
				}),	
				
		new TableExportDefine("模型", "Models", 
						"SELECT * FROM Models WHERE Published=1", 
						"SELECT COUNT(*) AS rowcount FROM Models WHERE Published=1", 
			new Field[] {
					new Field("ModelId", TableExporter.INT),
					new Field("Name_en_US", TableExporter.STRING),
					new Field("Name_zh_CN", TableExporter.STRING),
					new Field("Name_zh_TW", TableExporter.STRING),
					new Field("Author", TableExporter.STRING),
					new Field("Vesion", TableExporter.INT),
					new Field("Category", TableExporter.STRING),
					new Field("Filename", TableExporter.STRING),
					new Field("ReleaseDate", TableExporter.STRING),
					new Field("BrickQuantity", TableExporter.INT),
					new Field("FileSize", TableExporter.INT),
					new Field("FileMD5", TableExporter.STRING),
					new Field("TimeStamp", TableExporter.INT),
					new Field("point_price", TableExporter.INT),
					new Field("level", TableExporter.INT),
					new Field("Description", TableExporter.STRING),
					new Field("image_count", TableExporter.INT),
				}),	
				
		new TableExportDefine("系列", "Themes", 
				"SELECT * FROM Themes", 
				"SELECT COUNT(*) AS rowcount FROM Themes", 
				new Field[] {
					new Field("Code", TableExporter.STRING),
					new Field("Name_en_US", TableExporter.STRING),
					new Field("Name_zh_CN", TableExporter.STRING),
					new Field("Name_zh_TW", TableExporter.STRING),
					new Field("TimeStamp", TableExporter.INT)
				}),	
					
		new TableExportDefine("分类", "Category", 
				"SELECT * FROM Category", 
				"SELECT COUNT(*) AS rowcount FROM Category", 
				new Field[] {
					new Field("Code", TableExporter.STRING),
					new Field("Name_en_US", TableExporter.STRING),
					new Field("Name_zh_CN", TableExporter.STRING),
					new Field("Name_zh_TW", TableExporter.STRING),
					new Field("TimeStamp", TableExporter.INT)
				}),	
									
		new TableExportDefine("产品模型", "ProductModels", 
				"SELECT * FROM ProductModels", 
				"SELECT COUNT(*) AS rowcount FROM ProductModels", 
				new Field[] {
					new Field("SetNumber", TableExporter.STRING),
					new Field("ModelId", TableExporter.INT),
					new Field("TimeStamp", TableExporter.INT),
				}),	
				
		new TableExportDefine("动态数据", "DynamicData", 
				"SELECT * FROM DynamicData", 
				"SELECT COUNT(*) AS rowcount FROM DynamicData", 
				new Field[] {
					new Field("ItemId", TableExporter.INT),
					new Field("ItemType", TableExporter.STRING),
					new Field("likeCount", TableExporter.INT),
					new Field("Rating", TableExporter.FLOAT),
					new Field("RateTimes", TableExporter.INT),
					new Field("TimeStamp", TableExporter.INT)
				}),	
									
	};
	
	/**
	 * Scans linearly for an exact, case-sensitive match on appTableName and returns the first
	 * match. It returns null when nothing matches, including for a null name, because
	 * String.equals returns false for null.
	 */
	public static TableExportDefine findExporter(String appTable) {
		for (int i = 0; i < exporters.length; i++) {
			
			if (exporters[i].appTableName.equals(appTable)) {
				return exporters[i];
			}
		}
		return null;
	}
}
