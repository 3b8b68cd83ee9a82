/*
 * Walks all rows of an entity's table in ascending primary-key order, loading one key range at a
 * time through the entity's findBySQL. Each range covers batchSize+1 key values, starting at the
 * given offset and ending once the offset passes the table's largest key. hasNext refills the
 * buffer whenever it is used up. iterator returns this same object, so it can be iterated only
 * once.
 */
package com.valdatra.util;

import com.valdatra.database.Database;
import com.valdatra.entity.Entity;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of Iterable interface for entities. During iteration, entites
 * are buffered from the underlying database
 */

public class EntityIterator<T extends Entity> implements Iterator<T>, Iterable<T> {
	private static final int DEFAULT_BATCH_SIZE = 1000;
	private T m_entity = null;
	private String m_pkName = null;
	private int m_batchSize = 0;
	private long m_lastValue = 0;
	private List<T> m_buffer = new ArrayList<T>();
	private int m_bufferIndex = 0;
	private long m_tableOffset = 0;

	public EntityIterator(T entity, String pkName, int batchSize, long tableOffset) {
		m_entity = entity;
		m_pkName = pkName;
		m_batchSize = batchSize;
		m_tableOffset = tableOffset;
		// fill runs before m_lastValue is read, so at this point it loads a range only when the
		// offset is zero or less; otherwise the buffer starts empty and the first hasNext loads
		// it.
		this.fill();
		Database db = m_entity.getDatabase();
		try {
			ResultSet rs = db.executeQuery("select max(" + m_pkName + ") from " + m_entity.getDbTableName());
			rs.next();
			// An empty table gives a null maximum, which getLong returns as 0.
			m_lastValue = rs.getLong(1);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			db.close();
		}
	}

	public EntityIterator(T entity, String pkName) {
		this(entity, pkName, DEFAULT_BATCH_SIZE, 0);
	}

	public EntityIterator(T entity, String pkName, long offset) {
		this(entity, pkName, DEFAULT_BATCH_SIZE, offset);
	}

	@Override
	public boolean hasNext() {
		if (m_bufferIndex == m_buffer.size()) {
			m_bufferIndex = 0;
			fill();
			if (m_buffer.isEmpty())
				return false;
		}
		return true;
	}

	@Override
	public T next() {
		T entity = m_buffer.get(m_bufferIndex);
		m_bufferIndex++;
		return entity;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private void fill() {
		m_buffer.clear();
		// Key ranges with no rows are skipped until a range returns rows or the offset passes the
		// largest key.
		while (m_buffer.isEmpty() && (m_tableOffset <= m_lastValue)) {
			long upperBound = m_tableOffset + m_batchSize;

			try {
				String query = "select * from " + m_entity.getDbTableName() + " where "
						+ m_pkName + " between ? and ?  order by " + m_pkName + " asc";
				m_buffer = m_entity.findBySQL(query, new Object[] { Long.valueOf(m_tableOffset), Long.valueOf(upperBound) });
			} catch (Exception e) {
				throw new RuntimeException("Unable to buffer next set of entites: " + e.getMessage());
			}

			// BETWEEN includes both ends, so the next range starts one past upperBound: with batch
			// 1000 and offset 0 the ranges are 0-1000, 1001-2001 and 2002-3002.
			m_tableOffset = m_tableOffset + (m_batchSize + 1);
		}
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}
}
