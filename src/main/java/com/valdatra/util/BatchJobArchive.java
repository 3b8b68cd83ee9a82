/*
 * Archives rows of one entity type from an original MySQL database into many archive tables, batch
 * by primary-key range, and deletes each copied range from the source. Settings come from system
 * properties that are read into static fields when the class loads. main works out the cutoff date
 * and date column and preloads the table-name cache. It then runs archiveTable, which calls
 * copyRecords for each batch; copyRecords routes each record to a table named by
 * getArchiveTableNameForRecord and creates that table when needed. Finally main builds a
 * "_current" table and MERGE tables over the numbered archive tables. Every table created or
 * dropped must go through addTableName or removeTableName, or the cache behind tableExists drifts
 * from the database.
 */
package com.valdatra.util;

import com.valdatra.database.Database;
import com.valdatra.entity.Entity;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BatchJobArchive {

	private static Logger m_log = Config.getLogger(BatchJobArchive.class);

	public static String S_ARCHIVE_TYPE_DATE = "date";
	public static String S_ARCHIVE_TYPE_PRIMARY_KEY = "pk";

	/**
	 * "date" selects date-suffixed archive tables; any other value, including an unset property,
	 * selects primary-key buckets.
	 */
	public static String m_archiveType = System.getProperty("ARCHIVE_TYPE");
	public static String m_entityType = System.getProperty("ENTITY");
	public static String m_originalDbName = System.getProperty("ORIGINAL_DB");
	public static String m_archiveDbName = System.getProperty("ARCHIVE_DB");
	/**
	 * The default of -1 means no limit, because createArchiveMergeTable only trims the union when
	 * this is positive.
	 */
	public static Integer m_maxMergedTables = Util.toInteger(System.getProperty("MAX_MERGED_TABLES"), new Integer(-1));
	public static String m_datePropertyName = Util.toString(System.getProperty("DATE_PROPERTY_NAME"), "DateCreated");
	/**
	 * Set in main by converting DATE_PROPERTY_NAME through the entity; used as the column in the
	 * delete cutoff.
	 */
	public static String m_dateFieldName = null;
	public static Integer m_daysToKeepData = Util.toInteger(System.getProperty("DAYS_TO_KEEP_DATA"),null);
	public static Long m_sleepBetweenBatches = Util.toLong(System.getProperty("SLEEP_BETWEEN_BATCHES"),Util.S_LONG_ZERO);
	/**
	 * Stays null unless DAYS_TO_KEEP_DATA is positive; when null, every batch range is deleted
	 * with no date condition.
	 */
	public static Date m_deleteDataBeforeDate = null;

	/**
	 * Has no default, but archiveTable unboxes it, so BATCH_SIZE must be set.
	 */
	public static Integer m_batchSize = Util.toInteger(System.getProperty("BATCH_SIZE"), null);

	/**
	 * TABLE_SIZE and MIN_DIGIT_SIZE are unboxed only in primary-key mode, where both must be set.
	 */
	public static Integer m_tableSize = Util.toInteger(System.getProperty("TABLE_SIZE"),null);

	public static Integer m_minDigitSize = Util.toInteger(System.getProperty("MIN_DIGIT_SIZE"), null);

	public static DateFormat m_tableDateFormat = null;

	/**
	 * Maps a database alias to a Vector of its table names, filled once per alias by getTableNames
	 * and then changed only in memory.
	 */
	protected static Hashtable m_dbTables = new Hashtable();

	public static void main(String argv[]) {
		try {
			com.valdatra.util.Config.getInstance();

			if ((m_daysToKeepData != null) && (m_daysToKeepData.intValue() > 0)) {
				m_deleteDataBeforeDate= Util.getDateDaysAgo(m_daysToKeepData.intValue());
			}

			// ENTITY must name an Entity class with a no-arg constructor; this instance serves as
			// the template for table names, queries and DDL.
			Entity testEntity = (Entity)Class.forName(m_entityType).newInstance();
			String mainTableName = testEntity.getDbTableName();
			m_dateFieldName = testEntity.convertPropertyToFieldName(m_datePropertyName);

			// Preload the table name cache for the original database
			getTableNames(new Database(m_originalDbName));

			// When source and archive are the same database, rows are read from "_<table>_current"
			// instead of the base table.
			if (m_originalDbName.equals(m_archiveDbName)) {
				testEntity.overrideDbTableNameForRead("_" + mainTableName + "_current");
			}

			testEntity.overrideDatabase(new Database(m_originalDbName));

			System.out.println("Archiving data for: "+testEntity.getClass()+", "+m_originalDbName+"."+testEntity.dbTableNameForRead()+" -> "+m_archiveDbName+"."+testEntity.dbTableNameForWrite());

			if (S_ARCHIVE_TYPE_DATE.equals(m_archiveType)) {
				// TABLE_DATE_FORMAT must be set before archiveTable runs, because
				// getArchiveTableNameForRecord formats each record's date with it.
				m_tableDateFormat = new SimpleDateFormat(System.getProperty("TABLE_DATE_FORMAT"));
				archiveTable(testEntity);
			} else {
				archiveTable(testEntity);
			}

			String mainTable = "_"+mainTableName;
			//Create main tables
			createArchiveCurrentTable(testEntity, false);
			// Builds the "_<table>" merge table with a limit of -1, so it unions every numbered
			// archive table plus the current table.
			createArchiveMergeTable(new Integer(-1), testEntity, m_originalDbName, m_archiveDbName, mainTable);

			//Create tables MAX_MERGED_TABLE in length
			createArchiveMergeTable(m_maxMergedTables, testEntity, m_originalDbName, m_archiveDbName, mainTableName);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public static void archiveTable(Entity testEntity) throws Exception {

		Database entityDb = new Database(m_originalDbName);
		Database archiveDb = new Database(m_archiveDbName);

		try {
			String tablePKName = testEntity.getPKName();

			String doNotDeleteSQL = System.getProperty("DO_NOT_DELETE_SQL");
			doNotDeleteSQL = (Util.isBlankOrNull(doNotDeleteSQL) ? "" : " and " + doNotDeleteSQL);

			// JDBC getLong returns 0 for SQL NULL, so an empty table gives bounds 0 to 0 and the
			// loop runs once over [0, batchSize).
			ResultSet rs = entityDb.executeQuery("select min("+tablePKName+"), max("+tablePKName+") from "+testEntity.dbTableNameForRead(), new Object[0]);

			rs.next();

			long lowerPk = rs.getLong(1);
			long upperPk = rs.getLong(2);

			rs.close();

			log("Original "+testEntity.dbTableNameForRead()+" pks: "+lowerPk+" -> "+upperPk);

			// Ranges are half-open. With min 1, max 2500 and batch 1000 the batches are [1,1001),
			// [1001,2001) and [2001,3001), and the loop stops when lowerPk reaches 3001.
			while (lowerPk <= upperPk) {
				long currentUpperPk = m_batchSize.intValue()+lowerPk;

				Vector recordsToArchive = testEntity.findBySQL("select * from "+testEntity.dbTableNameForRead()+" where "+tablePKName+" >= "+lowerPk+" and "+tablePKName+" < "+currentUpperPk+" order by "+tablePKName, new Object[0]);

				long start = System.currentTimeMillis();

				log("Archiving: "+testEntity.dbTableNameForRead()+": "+lowerPk+" -> "+currentUpperPk+" of "+upperPk+", "+recordsToArchive.size()+" records");

				// Copying happens before deleting, so an exception thrown while copying leaves the
				// batch in the source.
				copyRecords(testEntity, lowerPk, currentUpperPk, recordsToArchive);

				// DO_NOT_DELETE_SQL is appended as an extra "and" condition, so only rows that
				// also satisfy it are deleted.
				String deleteSQL = "delete from "+testEntity.dbTableNameForRead()+" where "+tablePKName+" >= "+lowerPk+" and "+tablePKName+" < "+currentUpperPk+""+doNotDeleteSQL;

				if (m_deleteDataBeforeDate != null) {
					log("Deleting: "+entityDb.getDatabaseAlias()+"."+testEntity.dbTableNameForRead()+": "+lowerPk+" -> "+currentUpperPk+" before "+m_deleteDataBeforeDate);
					// With a cutoff, newer rows in the range stay in the source after being
					// copied; on a later run copyRecords finds their keys already archived and
					// skips them.
					int deleteCount = entityDb.executeUpdate(deleteSQL+" and "+m_dateFieldName+" < ?", new Object[]{m_deleteDataBeforeDate});
					log("Deleted: "+entityDb.getDatabaseAlias()+"."+testEntity.dbTableNameForRead()+": "+lowerPk+" -> "+currentUpperPk+", "+deleteCount+" records");
				} else {
					log("Deleting: "+entityDb.getDatabaseAlias()+"."+testEntity.dbTableNameForRead()+": "+lowerPk+" -> "+currentUpperPk);
					int deleteCount = entityDb.executeUpdate(deleteSQL, new Object[0]);
					log("Deleted: "+entityDb.getDatabaseAlias()+"."+testEntity.dbTableNameForRead()+": "+lowerPk+" -> "+currentUpperPk+", "+deleteCount+" records");
				}

				long done = System.currentTimeMillis();

				log("Done archiving: "+testEntity.dbTableNameForRead()+": "+lowerPk+" -> "+currentUpperPk+" of "+upperPk+", "+recordsToArchive.size()+" records, "+(done-start)+" ms");

				// SLEEP_BETWEEN_BATCHES defaults to zero, which gives no pause.
				Thread.sleep(m_sleepBetweenBatches.longValue());
				lowerPk = lowerPk + m_batchSize.intValue();
			}
		} finally {
			archiveDb.close();
			entityDb.close();
		}
	}

	/**
	 * In key mode the bucket is (pk + tableSize) / tableSize. With tableSize 1000, pk 999 goes to
	 * bucket 1 and pk 1000 or 2500 goes to bucket 1 or 3 respectively, left-padded with '0' per
	 * MIN_DIGIT_SIZE. In date mode the suffix is the record's date formatted with
	 * TABLE_DATE_FORMAT.
	 */
	public static String getArchiveTableNameForRecord(Entity testEntity) throws Exception {
		if (S_ARCHIVE_TYPE_DATE.equals(m_archiveType)) {
			Date recordDate = testEntity.getTypeDate(m_datePropertyName);
			return ("_"+testEntity.dbTableNameForWrite()+"_"+m_tableDateFormat.format(recordDate));
		} else {
			long pk = testEntity.getPK();
			long tableSize = m_tableSize.longValue();
			int tablePadding = m_minDigitSize.intValue();
			pk += tableSize;
			long pkLong = pk/tableSize;

			String tablePK = Util.padLeft(tablePadding, '0', new Long(pkLong).toString());

			return ("_"+testEntity.dbTableNameForWrite()+"_"+tablePK);
		}
	}

	public static boolean tableExists(Database db, String tableName) throws Exception {
		 return getTableNames(db).contains(tableName);
	}

	/**
	 * Only the first call per alias runs "show tables"; later calls return the same cached Vector,
	 * which addTableName and removeTableName change in place.
	 */
	public static Vector getTableNames(Database db) throws Exception {
		if (m_dbTables.get(db.getDatabaseAlias()) != null) {
			return ((Vector)m_dbTables.get(db.getDatabaseAlias()));
		} else {
			ResultSet rs = db.executeQuery("show tables", new Object[0]);

			Vector tableNames = new Vector();

			while (rs.next()) {
				String tableName = rs.getString(1);
				tableNames.add(tableName);
				log("Loading table name: "+tableName);
			}

			db.close();

			m_dbTables.put(db.getDatabaseAlias(), tableNames);

			return tableNames;
		}
	}

	/**
	 * Call this after creating a table, so tableExists sees it without a new query.
	 */
	public static void addTableName(Database db, String tableName) throws Exception {
			getTableNames(db).add(tableName);
	}

	public static void removeTableName(Database db, String tableName) throws Exception {
			getTableNames(db).remove(tableName);
	}

	/**
	 * Works in three passes. It first collects the distinct target tables for the batch. It then
	 * reads keys already in the batch range from each of those tables that exist. Finally it
	 * inserts only the records whose keys were not found, so a rerun over the same range does not
	 * insert duplicates.
	 */
	public static void copyRecords(Entity testEntity, long lowerPk, long upperPk,  Vector recordsToArchive) throws Exception {

		Database archiveDb = new Database(m_archiveDbName);

		try {

			String tablePKName = testEntity.getPKName();
			Vector archiveTablesToSearchForExistingRecords = new Vector();

			Iterator recordsToArchiveIt = recordsToArchive.iterator();

			while (recordsToArchiveIt.hasNext()) {
				Entity nextRecord = (Entity)recordsToArchiveIt.next();

				String archiveTableNameForRecord = getArchiveTableNameForRecord(nextRecord);

				if (!archiveTablesToSearchForExistingRecords.contains(archiveTableNameForRecord)) {
					archiveTablesToSearchForExistingRecords.add(archiveTableNameForRecord);
				}
			}

			log("archiveTablesToSearchForExistingRecords: "+archiveTablesToSearchForExistingRecords.size());

			Hashtable existingRecords = new Hashtable();

			Iterator archiveTablesToSearchForExistingRecordsIt = archiveTablesToSearchForExistingRecords.iterator();

			while (archiveTablesToSearchForExistingRecordsIt.hasNext()) {
				String nextArchiveTableName = (String)archiveTablesToSearchForExistingRecordsIt.next();

				if (tableExists(archiveDb, nextArchiveTableName)) {

					ResultSet rs = archiveDb.executeQuery("select "+tablePKName+" from "+nextArchiveTableName+" where "+tablePKName+" >= "+lowerPk+" and "+tablePKName+" < "+upperPk+" order by "+tablePKName, new Object[0]);

					while (rs.next()) {
						// Keys are stored as Long; the lookup below autoboxes getPK() to Long so
						// that it matches.
						existingRecords.put(new Long(rs.getLong(1)), Util.S_INTEGER_ONE);
					}

					rs.close();
				}
			}

			log("existingRecords: "+existingRecords.size());

			if (!existingRecords.isEmpty()) {
				log("Found existing records: "+lowerPk+" -> "+upperPk+", "+existingRecords.size());
			}

			int recordsCopied = 0;

			Iterator recordsToArchiveIt1 = recordsToArchive.iterator();

			while (recordsToArchiveIt1.hasNext()) {
				Entity nextRecord = (Entity)recordsToArchiveIt1.next();

				if (existingRecords.get(nextRecord.getPK()) == null) {
					nextRecord.dbTableNameForRead();

					String archiveTableNameForRecord = getArchiveTableNameForRecord(nextRecord);

					//Create the table we need if the table does not exist
					createArchiveTableIfNecessary(testEntity, archiveTableNameForRecord);

					// The loaded record is pointed at its archive table and the archive database,
					// and every property is marked, so that the forced insert writes the whole
					// row.
					nextRecord.overrideDbTableName(archiveTableNameForRecord);
					nextRecord.overrideDatabase(new Database(m_archiveDbName));

					nextRecord.noteModificationAllProperties();
					nextRecord.forceInsert();

					++recordsCopied;
				}
			}

			log("Copied records: "+recordsCopied);
		} finally {
			archiveDb.close();
		}
	}

	/**
	 * In MySQL the second column of SHOW CREATE TABLE holds the full CREATE TABLE statement.
	 */
	public static String getTableDefinition(Database db, String tableToCopy) throws Exception {
		ResultSet rs = null;

		try {
			rs = db.executeQuery("show create table "+tableToCopy);
			rs.next();

			return rs.getString(2);
		} finally {
			db.close();
		}
	}

	/**
	 * Tries the cached table list first; otherwise it copies the source definition, replaces
	 * everything from "ENGINE=" onward with MyISAM latin1, and renames the table by text
	 * replacement of "TABLE `name`".
	 */
	public static void createArchiveTableIfNecessary(Entity testEntity, String archiveTableName) throws Exception {
		Database entityDb = new Database(m_originalDbName);
		Database archiveDb = new Database(m_archiveDbName);

		try {
			if (tableExists(archiveDb, archiveTableName)) {
				return;
			}

			log("Creating archive table: "+archiveTableName);

			String createTableSql = getTableDefinition(entityDb, testEntity.dbTableNameForRead());

			// MySQL MERGE tables can only union MyISAM tables, so every archive table is forced to
			// MyISAM.
			String cutOffCreateTableSql = createTableSql.substring(0, createTableSql.indexOf("ENGINE="))+"ENGINE=MyISAM DEFAULT CHARSET=latin1";

			String renamedTableSql = Util.replace(cutOffCreateTableSql, "TABLE `"+testEntity.dbTableNameForRead()+"`", "TABLE `"+archiveTableName+"`");

			archiveDb.executeUpdate(renamedTableSql);

			addTableName(archiveDb, archiveTableName);
		} finally {
			entityDb.close();
			archiveDb.close();
		}
	}

	public static void createArchiveMergeTable(Integer maxMergedTables, Entity testEntity, String fromDbName, String toDbName, String baseTableName) throws Exception {

		Database entityDb = new Database(fromDbName);
		Database archiveDb = new Database(toDbName);

		try {
			String tableName = testEntity.dbTableNameForRead();
			String baseArchiveTableName = "_"+testEntity.dbTableNameForWrite();

			Iterator tableNames = getTableNames(archiveDb).iterator();

			Vector tablesToCombine = new Vector();

			while (tableNames.hasNext()) {
				String nextTable = (String)tableNames.next();

				// Only names of the form "_<table>_<integer>" qualify. For base "_orders",
				// "_orders_003" yields "003" and is kept, while "_orders_current" yields "current"
				// and is skipped.
				if (nextTable.startsWith(baseArchiveTableName) && (nextTable.length() > baseArchiveTableName.length())) {
					String candidateTablePK = nextTable.substring(baseArchiveTableName.length()+1);
					log("Found merge table: "+nextTable+", "+candidateTablePK);

					if (Util.toInteger(candidateTablePK, null) == null) {
						continue;
					}

					tablesToCombine.add(nextTable);
				}
			}

			// With no numbered tables, no merge table is created and any existing one is left in
			// place.
			if (tablesToCombine.isEmpty()) {
				log("Not archive tables found");
				return;
			}

			String createTableSql = getTableDefinition(entityDb, tableName);

			String cutOffCreateTableSql = createTableSql.substring(0, createTableSql.indexOf("ENGINE="))+"ENGINE=MyISAM DEFAULT CHARSET=latin1";

			// The current table goes last, and INSERT_METHOD=LAST sends inserts through the merge
			// table into it.
			tablesToCombine.add("_"+testEntity.dbTableNameForWrite()+"_current");

			// Trims from the front of the list, so the current table is always kept. With 11
			// entries and a limit of 5, fromIndex is 6 and the last 5 remain.
			if ((maxMergedTables != null) && (maxMergedTables.intValue() > 0) && (tablesToCombine.size() > maxMergedTables.intValue())) {
				int fromIndex = tablesToCombine.size()-maxMergedTables.intValue();
				int toIndex = tablesToCombine.size();

				tablesToCombine = new Vector(tablesToCombine.subList(fromIndex, toIndex));
			}

			log("Created merge table: "+baseTableName+" => "+Util.join(", ", tablesToCombine));

			String renamedTableSql = Util.replace(cutOffCreateTableSql, "TABLE `"+tableName+"`", "TABLE `"+baseTableName+"`");

			String mergeTableSql = Util.replace(renamedTableSql, "ENGINE=MyISAM DEFAULT CHARSET=latin1", "ENGINE=MERGE UNION=("+Util.join(", ", tablesToCombine)+") INSERT_METHOD=LAST CHARSET=latin1");

			// Dropping first lets the union list be rebuilt from the tables that exist now.
			archiveDb.executeUpdate("drop table if exists "+baseTableName);
			archiveDb.executeUpdate(mergeTableSql);

			addTableName(archiveDb, baseTableName);
		} finally {
			entityDb.close();
			archiveDb.close();
		}
	}

	/**
	 * main passes false for deleteExisting, so an existing current table is kept and only created
	 * when missing.
	 */
	public static void createArchiveCurrentTable(Entity testEntity, boolean deleteExisting) throws Exception {
		Database entityDb = new Database(m_originalDbName);
		Database archiveDb = new Database(m_archiveDbName);

		try {
			String tableToCopy = testEntity.dbTableNameForRead();
			testEntity.dbTableNameForWrite();

			String createTableSql = getTableDefinition(entityDb, tableToCopy);

			String cutOffCreateTableSql = createTableSql.substring(0, createTableSql.indexOf("ENGINE="))+"ENGINE=MyISAM DEFAULT CHARSET=latin1";

			String mainTableName = "_"+testEntity.dbTableNameForWrite()+"_current";

			String renamedTableSql = Util.replace(cutOffCreateTableSql, "TABLE `"+tableToCopy+"`", "TABLE `"+mainTableName+"`");

			log("Create current table: "+mainTableName);

			// The cache is updated together with the drop, so the existence check below then
			// recreates the table.
			if (deleteExisting) {
				archiveDb.executeUpdate("drop table if exists "+mainTableName);
				removeTableName(archiveDb, mainTableName);
			}

			if (!tableExists(archiveDb, mainTableName)) {
				archiveDb.executeUpdate(renamedTableSql);
				addTableName(archiveDb, mainTableName);
			}
		} finally {
			entityDb.close();
			archiveDb.close();
		}
	}

	public static void log(String message) {
		System.out.println(message);
	}
}
