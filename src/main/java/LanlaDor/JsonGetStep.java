/*
 * Runs a parsed statement against JSON data and writes the results to the step's output as rows.
 * execute calls prepare, then chooses the legacy or standard path from the
 * BackwardsCompatibilityMode property. Each path derives an iterator id and looks up cached cursor
 * state in the context's state store. It then either starts a fresh run, rewriting m_oProperties
 * and handing a column set to a processing method with this object as the handler, or fetches the
 * next page from the cached cursor. m_bIsQuery and m_bLiveQuery are shared with handleRow, so both
 * must be set before processing starts.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.Vector;

public class JsonGetStep extends BaseStep implements ResultHandler, Executable
{
	// True for statements that modify no data, and once the affected rows have been reported
	private boolean m_bIsQuery;

	@Override
	public String getDescription()
	{
		return "" ; //$NON-NLS-1$
	}

	/**
	 * prepare runs first because everything after it reads m_oStatement, m_oProperties and the
	 * connection.
	 */
	@Override
	public void execute(ExecutionContext oContext)
		throws JsonException
	{
		prepare(oContext);
		// This is only a starting value: table statements in either path set m_bIsQuery again from
		// the statement type before processing.
		m_bIsQuery = m_oStatement == null || m_oStatement.isProcedureCall();
		// A missing or unparsable value counts as false, so the standard path is the default.
		if (StringUtil.toBoolean(m_oProperties.get("BackwardsCompatibilityMode"), false))
			executeLegacy(oContext);
		else
			executeStandard(oContext);
	}

	public void executeLegacy(ExecutionContext oContext)
		throws JsonException
	{
		String sIteratorID;
		// The "JSON-" prefixed id is stored back as iteratorid and is also the key used to look up
		// cached state below.
		sIteratorID = "JSON-" + JsonSupport.getIteratorId(oContext, m_oProperties); //$NON-NLS-1$
		m_oProperties.set("iteratorid", sIteratorID); //$NON-NLS-1$

		// bQuery is true only when a statement exists and is not SELECT, SELECTINTO or a procedure
		// call, for example an INSERT; it only serves as the default for enablepaging.
		boolean bQuery = m_oStatement != null && m_oStatement.getType() != StatementType.SELECT && m_oStatement.getType() != StatementType.SELECTINTO && !m_oStatement.isProcedureCall();
		m_bLiveQuery = StringUtil.toBoolean(m_oProperties.get("enablepaging"), bQuery); //$NON-NLS-1$

		CachedState oState = (CachedState)((StateStore)oContext.getAttribute("statestore")).get(sIteratorID); //$NON-NLS-1$
		// A fresh run happens when there is no cached state, no cached cursor, or paging is on;
		// otherwise the cached cursor is resumed.
		if (oState == null || oState.cursor == null || m_bLiveQuery)
		{
			m_oProperties.set("usevectoritems", "TRUE"); //$NON-NLS-1$ //$NON-NLS-2$
			// An explicit getallrepeatelementtags value is kept; only a missing one becomes FALSE.
			m_oProperties.set("getallrepeatelementtags", StringUtil.ifNull(m_oProperties.get("getallrepeatelementtags"), "FALSE")); //$NON-NLS-1$ //$NON-NLS-2$

			if (m_bLiveQuery)
				m_oProperties.set("pushrowsnext", "FALSE"); //$NON-NLS-1$ //$NON-NLS-2$
			else
				m_oProperties.set("pushrowsnext", "TRUE");

			if (StringUtil.toBoolean(m_oProperties.get("indexxpathnodes"), true)) //$NON-NLS-1$
				m_oProperties.set("indexparentnodes", "TRUE"); //$NON-NLS-1$ //$NON-NLS-2$
			else
				m_oProperties.set("indexparentnodes", "FALSE"); //$NON-NLS-1$ //$NON-NLS-2$

			// Entries containing ';' past their first character are split, so entries "a;b" and
			// "c" become "a", "b", "c" at indexes 0 to 2; an entry starting with ';' is kept
			// whole.
			if (m_oProperties.getCount("repeatelement") > 0) //$NON-NLS-1$
			{
				ArrayList vElements = new ArrayList();
				int nSize = m_oProperties.getCount("repeatelement"); //$NON-NLS-1$
				boolean bChanged = false;
				for (int i = 0; i < nSize; i++)
				{
					String sValue = StringUtil.ifNull(m_oProperties.get("repeatelement", i), ""); //$NON-NLS-1$ //$NON-NLS-2$
					if (sValue.indexOf(';') > 0)
					{
						// Splits the entry at i into its pieces.
						String asValue[] = StringUtil.split(m_oProperties.get("repeatelement", i), true, ";"); //$NON-NLS-1$ //$NON-NLS-2$
						for (int j = 0; j < asValue.length; j++)
							vElements.add(asValue[j]);

						bChanged = true;
					} else
					{
						vElements.add(m_oProperties.get("repeatelement", i)); //$NON-NLS-1$
					}
				}

				// The list is rewritten only when a split happened; removing first ensures no
				// stale indexes remain past the new entries.
				if (bChanged)
				{
					m_oProperties.remove("repeatelement"); //$NON-NLS-1$
					for (int i = 0; i < vElements.size(); i++)
						m_oProperties.set("repeatelement", (String)vElements.get(i), i); //$NON-NLS-1$
				}
				vElements.clear();
			} else
			if (!StringUtil.isEmpty(m_oProperties.get("jsonpath")))
			{
				String sPath = m_oProperties.get("jsonpath"); //$NON-NLS-1$
				String as[] = StringUtil.split(sPath, true, ";"); //$NON-NLS-1$
				int nCount = 0;
				for (int j = 0; j < as.length; j++)
				{
					m_oProperties.set("repeatelement", as[j], nCount); //$NON-NLS-1$
					nCount++;
				}

			}
			// Three cases follow: no statement, a procedure call, or a table statement.
			if (m_oStatement == null)
			{
				RowSource oSource = new RowSource();
				m_oOutput.run(oSource, m_oProperties, this);
			} else
			if (m_oStatement.isProcedureCall())
			{
				ResultColumns oResultSet = buildProcedureResult();
				processResults(m_oOutput, oResultSet, m_oProperties, this);
			} else
			{
				TableReference oTable = m_oStatement.getQuery().getTable();
				String sPath = oTable.getName();
				// uri is replaced only when the helper reports it needs resolution and the
				// resolved value is non-empty.
				if (UriHelper.needsResolution(m_oProperties.get("uri"))) //$NON-NLS-1$
				{
					String sURI = UriHelper.resolveUri(m_oOutput, sPath);
					if (!StringUtil.isEmpty(sURI))
						m_oProperties.set("uri", sURI); //$NON-NLS-1$
				}
				m_oProperties.set("query:table", oTable.getName()); //$NON-NLS-1$

				// Only INSERT, UPDATE, UPSERT and DELETE count as modifying statements here.
				m_bIsQuery = m_oStatement.getType() != StatementType.INSERT && m_oStatement.getType() != StatementType.UPDATE && m_oStatement.getType() != StatementType.UPSERT && m_oStatement.getType() != StatementType.DELETE;
				ColumnInfo aoColumns[] = JsonSupport.getColumns(m_oConnection, oTable.getCatalog(), oTable.getSchema(), oTable.getName());
				ResultColumns oResultSet = new ResultColumns(aoColumns);
				processResults(m_oOutput, oResultSet, m_oProperties, this);
				// When handleRow has reported a row for a modifying statement, it has set
				// m_bIsQuery to true, so this row is pushed only if no row was reported during
				// processing.
				if (!m_bIsQuery)
				{
					m_oOutput.setValue("@affectedrows", "1"); //$NON-NLS-1$ //$NON-NLS-2$
					m_oOutput.pushRow();
				}
			}
		} else
		{
			// Page size defaults to 1000 when pagesize is missing or not a number.
			m_oCursor = oState.cursor;
			if (m_oCursor.hasNextPage())
				fetchPage(m_oProperties, StringUtil.toInt(m_oProperties.get("pagesize"), 1000)); //$NON-NLS-1$
		}
	}

	public void executeStandard(ExecutionContext oContext)
		throws JsonException
	{
		String sIteratorID = "JSON-" + JsonSupport.getIteratorId(oContext, m_oProperties); //$NON-NLS-1$
		m_oProperties.set("iteratorid", sIteratorID); //$NON-NLS-1$
		// Same default rule for paging as in executeLegacy.
		boolean bQuery = m_oStatement != null && m_oStatement.getType() != StatementType.SELECT && m_oStatement.getType() != StatementType.SELECTINTO && !m_oStatement.isProcedureCall();
		m_bLiveQuery = StringUtil.toBoolean(m_oProperties.get("enablepaging"), bQuery); //$NON-NLS-1$

		StateStore oStateStore = (StateStore)oContext.getAttribute("statestore"); //$NON-NLS-1$
		
		CachedState oState = (CachedState)oStateStore.get(sIteratorID);
		if (oState == null || oState.cursor == null || m_bLiveQuery)
		{
			if (m_bLiveQuery)
			{
				m_oProperties.set("pushrowsnext", "FALSE"); //$NON-NLS-1$ //$NON-NLS-2$
			} else
			{
				m_oProperties.set("pushrowsnext", "TRUE");
				// Error rows in the result set are only considered for non-paged runs.
				if (shouldPushErrors(m_oOutput, m_oProperties))
					m_oProperties.set("pusherrorsinresultset", "TRUE");
			}

			if (m_oStatement == null)
			{
				ColumnFetcher oResultSet = new ColumnFetcher();
				oResultSet.setSource(m_oFetchSource);
				m_oOutput.run(oResultSet, m_oProperties, this);
			} else
			if (m_oStatement.isProcedureCall())
			{
				// jsonpath is split into repeatelement entries only for procedure calls and only
				// when no entries were given.
				if (m_oProperties.getCount("repeatelement") == 0 && !StringUtil.isEmpty(m_oProperties.get("jsonpath")))
				{
					String sPath = m_oProperties.get("jsonpath"); //$NON-NLS-1$
					String asPaths[] = StringUtil.split(sPath, true, ";"); //$NON-NLS-1$
					int nCount = 0;
					for (int i = 0; i < asPaths.length; i++)
					{
						m_oProperties.set("repeatelement", asPaths[i], nCount); //$NON-NLS-1$
						nCount++;
					}

				}
				ResultColumns oResultSet = buildProcedureResult();
				processProcedureResults(m_oOutput, oResultSet, m_oProperties, this);
			} else
			{
				TableReference oTable = m_oStatement.getQuery().getTable();
				m_oProperties.set("query:table", oTable.getName()); //$NON-NLS-1$

				TableMetadata oTableMetadata = null;
				// A failed metadata lookup is tolerated, except in JSONROWS format, which reads
				// its four paths from this metadata below.
				try
				{
					oTableMetadata = JsonSupport.getTableMetadata(oContext, oTable.getName(), true);
				}
				catch(Exception e)
				{
					if (StringUtil.ifNull(m_oProperties.get("jsonformat"), "JSON").toUpperCase().equals("JSONROWS")) //$NON-NLS-1$ //$NON-NLS-2$
						throw new ParseException(e);
				}

				// An explicit datamodel property wins over the connection's DataModel, and both
				// default to DOCUMENT; RELATIONAL is matched case-insensitively.
				String sDataModel = "DOCUMENT"; //$NON-NLS-1$
				boolean bRelational = false;
				if (!StringUtil.isEmpty(m_oProperties.get("datamodel")))
				{
					sDataModel = StringUtil.ifNull(m_oProperties.get("datamodel"), "DOCUMENT"); //$NON-NLS-1$
					bRelational = sDataModel.toUpperCase().equals("RELATIONAL"); //$NON-NLS-1$
				} else
				{
					sDataModel = StringUtil.ifNull(m_oConnection.getProperty("DataModel"), "DOCUMENT"); //$NON-NLS-1$
					bRelational = sDataModel.toUpperCase().equals("RELATIONAL"); //$NON-NLS-1$
				}
				String sJSONPath = resolveJsonPath(m_oProperties, null);
				if (StringUtil.ifNull(m_oProperties.get("jsonformat"), "JSON").toUpperCase().equals("JSONROWS")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					m_oProperties.set("columnspath", oTableMetadata.getProperty("columnspath")); //$NON-NLS-1$ //$NON-NLS-2$
					m_oProperties.set("columnnamepath", oTableMetadata.getProperty("columnnamepath")); //$NON-NLS-1$ //$NON-NLS-2$
					m_oProperties.set("rowspath", oTableMetadata.getProperty("rowspath")); //$NON-NLS-1$ //$NON-NLS-2$
					m_oProperties.set("rowvaluepath", oTableMetadata.getProperty("rowvaluepath")); //$NON-NLS-1$ //$NON-NLS-2$
					// Fallback when the metadata gives no columnspath: each jsonpath piece is
					// routed by its prefix, so "column:$.c;row:$.r" sets columnspath "$.c" and
					// rowspath "$.r". Unprefixed pieces go to rowspath, and later pieces overwrite
					// earlier ones.
					if (StringUtil.isEmpty(m_oProperties.get("columnspath"))) //$NON-NLS-1$
					{
						String asPaths[] = StringUtil.split(m_oProperties.get("jsonpath"), true, ";"); //$NON-NLS-1$ //$NON-NLS-2$
						if (asPaths != null)
							for (int i = 0; i < asPaths.length; i++)
							{
								String sPath = asPaths[i];
								if (sPath.startsWith("column:")) //$NON-NLS-1$
									m_oProperties.set("columnspath", sPath.substring(7)); //$NON-NLS-1$
								else
								if (sPath.startsWith("columnname:")) //$NON-NLS-1$
									m_oProperties.set("columnnamepath", sPath.substring(11)); //$NON-NLS-1$
								else
								if (sPath.startsWith("row:")) //$NON-NLS-1$
									m_oProperties.set("rowspath", sPath.substring(4)); //$NON-NLS-1$
								else
								if (sPath.startsWith("rowvalue:")) //$NON-NLS-1$
									m_oProperties.set("rowvaluepath", sPath.substring(9)); //$NON-NLS-1$
								else
									m_oProperties.set("rowspath", sPath); //$NON-NLS-1$
							}
					}
				} else
				if (bRelational)
				{
					String sSchema = ""; //$NON-NLS-1$
					String sSchemaTable = ""; //$NON-NLS-1$
					String sParentTable = ""; //$NON-NLS-1$
					String sVerticalPath = ""; //$NON-NLS-1$
					// The name is split around its first and last dots: "s.p.t" gives sSchema "s",
					// sParentTable "p.t", sSchemaTable "t" and sVerticalPath "p", while "s.t"
					// gives "s", "t", "t" and no vertical path.
					int nVerticalTableSeperatorPos = oTable.getName().lastIndexOf('.');
					if (nVerticalTableSeperatorPos > 0)
					{
						sSchemaTable = oTable.getName().substring(nVerticalTableSeperatorPos + 1);
						int nSchemaSeperatorPos = oTable.getName().indexOf('.');
						sSchema = oTable.getName().substring(0, nSchemaSeperatorPos);
						sParentTable = oTable.getName().substring(nSchemaSeperatorPos + 1);
						if (nSchemaSeperatorPos < nVerticalTableSeperatorPos)
							sVerticalPath = oTable.getName().substring(nSchemaSeperatorPos + 1, nVerticalTableSeperatorPos);
					}
					String sTableJSONPath = null;
					String sParentName = null;
					String sParentPath = null;
					// When the last segment's own jsonpath ends with that segment, schema and
					// parent are cleared so the name is not treated as vertical. Lookup errors are
					// ignored, keeping whatever values were set before the failure.
					try
					{
						if (!StringUtil.isEmpty(sSchemaTable))
							oTableMetadata = JsonSupport.getTableMetadata(oContext, sSchemaTable, false);
						sTableJSONPath = oTableMetadata.getProperty("jsonpath"); //$NON-NLS-1$
						sParentName = oTableMetadata.getProperty("parenttablename"); //$NON-NLS-1$
						sParentPath = oTableMetadata.getProperty("parenttablepath"); //$NON-NLS-1$
						if (sTableJSONPath != null && !StringUtil.isEmpty(sSchemaTable) && sTableJSONPath.endsWith(sSchemaTable))
						{
							sSchema = ""; //$NON-NLS-1$
							sParentTable = ""; //$NON-NLS-1$
						}
					}
					catch(Exception ignore) { }
					// Vertical case: the path comes from the schema's metadata, then from the
					// jsonpath property, and an error is raised when both are empty.
					if (!StringUtil.isEmpty(sSchema) && StringUtil.isEmpty(sTableJSONPath))
					{
						try
						{
							TableMetadata oSchemaMetadata = JsonSupport.getTableMetadata(oContext, sSchema, false);
							sTableJSONPath = oSchemaMetadata.getProperty("jsonpath"); //$NON-NLS-1$
						}
						catch(Exception ignore) { }
						if (StringUtil.isEmpty(sTableJSONPath))
							sTableJSONPath = m_oProperties.get("jsonpath"); //$NON-NLS-1$
						if (StringUtil.isEmpty(sTableJSONPath))
							throw new JsonException("JSONGet", "Vertically flattening tables defined in RSD files is not permitted.  A JSONPath must be specified to vertically flatten this table.");
						String sFlattenedPath = configureTablePaths(m_oProperties, sTableJSONPath, sJSONPath, sSchema, sParentTable, sDataModel);
						// The vertical segment is appended to the configured path, so a result "X"
						// with vertical path "p" becomes "X.p".
						if (!StringUtil.isEmpty(sVerticalPath))
							sFlattenedPath = sFlattenedPath + "." + sVerticalPath;
						m_oProperties.set("parenttablepath", sFlattenedPath); //$NON-NLS-1$
					} else
					{
						// Non-vertical case: parent name and path from the metadata are copied
						// only when they are set.
						if (StringUtil.isEmpty(sTableJSONPath))
							sTableJSONPath = m_oProperties.get("jsonpath"); //$NON-NLS-1$
						if (!StringUtil.isEmpty(sParentName))
							m_oProperties.set("parenttablename", sParentName); //$NON-NLS-1$
						if (!StringUtil.isEmpty(sParentPath))
							m_oProperties.set("parenttablepath", sParentPath); //$NON-NLS-1$
						configureTablePaths(m_oProperties, sTableJSONPath, sJSONPath, sSchema, sParentTable, sDataModel);
					}
				} else
				{
					String sSchema = ""; //$NON-NLS-1$
					String sSchemaTable = ""; //$NON-NLS-1$
					// The document model splits on the first dot only: "s.t" gives schema "s" and
					// table "t".
					int nVerticalTableSeperatorPos = oTable.getName().indexOf('.');
					if (nVerticalTableSeperatorPos > 0)
					{
						sSchema = oTable.getName().substring(0, nVerticalTableSeperatorPos);
						sSchemaTable = oTable.getName().substring(nVerticalTableSeperatorPos + 1);
					}
					boolean bFoundMatchingSchemaTable = false;
					String sTableJSONPath = null;
					try
					{
						if (!StringUtil.isEmpty(sSchema))
							oTableMetadata = JsonSupport.getTableMetadata(oContext, sSchema, false);
						sTableJSONPath = oTableMetadata.getProperty("jsonpath"); //$NON-NLS-1$
						// The flag is set only if both the lookup and getProperty completed
						// without throwing.
						bFoundMatchingSchemaTable = true;
					}
					catch(Exception ignore) { }
					if (StringUtil.isEmpty(sTableJSONPath))
						sTableJSONPath = m_oProperties.get("jsonpath"); //$NON-NLS-1$
					// These checks apply only to dotted names. With no schema metadata and no
					// path, the name is rejected as an invalid vertical table; with metadata found
					// but an empty path, flattening is refused.
					if (!StringUtil.isEmpty(sSchema))
						if (!bFoundMatchingSchemaTable && StringUtil.isEmpty(sTableJSONPath))
							throw new JsonException("JSONGet", "Invalid vertical table specified for the provided JSONPaths.  The vertical table must start with the last element in the JSONPath.");
						else
						if (StringUtil.isEmpty(sTableJSONPath))
							throw new JsonException("JSONGet", "Vertically flattening tables defined in RSD files is not permitted.  A JSONPath must be specified to vertically flatten this table.");
					configureTablePaths(m_oProperties, sTableJSONPath, sJSONPath, sSchema, sSchemaTable, sDataModel);
				}
				// For SELECT, column names with a dot after their first character are collected
				// and passed on to processFilteredResults.
				Vector vIncludedFields = new Vector();
				if (m_oStatement.getType() == StatementType.SELECT)
				{
					ColumnRef aoColumns[] = ((SelectStatement)m_oStatement.getParsed()).getColumns();
					for (int i = 0; i < aoColumns.length; i++)
						if (aoColumns[i].getName().indexOf('.') > 0)
							vIncludedFields.add(aoColumns[i].getName());

				}
				m_bIsQuery = m_oStatement.getType() != StatementType.INSERT && m_oStatement.getType() != StatementType.UPDATE && m_oStatement.getType() != StatementType.UPSERT && m_oStatement.getType() != StatementType.DELETE;
				ColumnInfo aoColumns[] = JsonSupport.getColumns(m_oConnection, oTable.getCatalog(), oTable.getSchema(), oTable.getName());
				ResultColumns oResultSet = new ResultColumns(aoColumns);
				processFilteredResults(m_oOutput, vIncludedFields, oResultSet, m_oProperties, this);
				if (!m_bIsQuery)
				{
					m_oOutput.setValue("@affectedrows", "1"); //$NON-NLS-1$ //$NON-NLS-2$
					m_oOutput.pushRow();
				}
			}
		} else
		{
			// With no next page, a stored "getop" operation is resumed when one is present.
			m_oCursor = oState.cursor;
			if (m_oCursor.hasNextPage())
			{
				fetchPage(m_oProperties, StringUtil.toInt(m_oProperties.get("pagesize"), 1000)); //$NON-NLS-1$
			} else
			{
				StoredOperation oOperation = (StoredOperation)oStateStore.get("getop");
				if (oOperation != null && oOperation.operation != null)
					resumeOperation(oOperation.operation);
			}
		}
	}

	/**
	 * Resolves the procedure's result table and keeps only the columns of type 6. JsonException
	 * passes through unchanged, while other failures are wrapped with their message; a null table
	 * is an error.
	 */
	private ResultColumns buildProcedureResult()
		throws JsonException
	{
		TableReference oTableRef;
		try
		{
			oTableRef = m_oStatement.getProcedureResultTable();
		}
		catch(JsonException jsonexception)
		{
			throw jsonexception;
		}
		catch(Exception e)
		{
			throw new JsonException("JSON", StringUtil.getMessage(e), e);
		}
		if (oTableRef == null)
			throw new JsonException("JSON", "Could not determine result columns for stored procedure");
		ResultSetMetadata oMetaData = m_oConnection.getColumnMetadata(oTableRef.getCatalog(), oTableRef.getSchema(), oTableRef.getName());
		int i = 0;
		// i is not advanced after a removal because the next column shifts into index i. Types [6,
		// 3, 6] become [6, 6], with index 1 checked twice.
		while (i < oMetaData.getColumnCount())
		{
			if (oMetaData.getColumnType(i) != 6)
			{
				String sColumnName = oMetaData.getColumnName(i);
				oMetaData.removeColumn(sColumnName);
				continue;
			}
			i++;
		}

		return new ResultColumns(oMetaData);
	}

	/**
	 * Rows are forwarded to rowHandler only in paged mode, and only when the handler accepts them.
	 */
	@Override
	public void handleRow(Row oRow)
		throws JsonException
	{
		if (m_bLiveQuery && rowHandler != null && rowHandler.accepts(oRow))
			rowHandler.handle(oRow);
		// For a modifying statement, the first row without @affectedrows is saved, and the output
		// row is given @affectedrows "1" and pushed. The saved values are then copied into the new
		// current row, which the final pushRow emits. Setting m_bIsQuery afterwards limits this to
		// once per run.
		if (!m_bIsQuery)
		{
			if (StringUtil.isEmpty(oRow.getValue("@affectedrows")))
			{
				Row oActual = m_oOutput.createRow();
				if (oRow.isMarked())
					oActual.setMarked(true);
				StringUtil.copyRow(oRow, oActual, false);
				m_oOutput.setValue("@affectedrows", "1"); //$NON-NLS-1$ //$NON-NLS-2$
				m_oOutput.pushRow();
				StringUtil.copyRow(oActual, m_oOutput.getCurrentRow(), false);
			}
			m_bIsQuery = true;
		}
		m_oOutput.pushRow();
	}
}
