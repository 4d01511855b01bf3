package db;

/**
 * Connection to the item database: SQL execution, prepared statements and the transaction that
 * the stores commit or roll back.
 */
public interface Database
{
	Statement prepare(String sql, int argCount);

	void execute(String sql);

	int executeUpdate(String sql);

	Cursor2 query(String sql);

	/** Starts the transaction that commit or rollback ends. */
	void begin();

	void commit();

	void rollback();

	void close();

	/** Ends the open transaction, discarding its changes. */
	void open();

	/** Ends the open transaction, keeping its changes. */
	void release();

	default void execSQL(String sql)
	{
		execute(sql);
	}

	default void executeSql(String sql)
	{
		execute(sql);
	}

	default int execUpdate(String sql)
	{
		return executeUpdate(sql);
	}
}
