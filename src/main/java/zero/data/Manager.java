/*
 * Wraps a DataSource or a single caller-supplied Connection behind the runtime Data interface, and
 * forwards each statement to a Data object that DataFactory builds per call with SQL overrides
 * from a StatementProvider. Every statement method first gets a connection through
 * retrieveConnection, and most release it through closeConnection, which closes only connections
 * taken from the DataSource and only while no transaction is open. Transactions nest on one
 * connection. beginTransaction pushes a random UUID on the transactions stack and turns autocommit
 * off for the outermost one. commitTransaction or rollbackTransaction pop it through
 * endTransaction, which restores autocommit and closes the connection once the stack is empty. The
 * inTransaction methods run a callback inside that begin, commit or rollback cycle, and the static
 * create methods build an instance from GlobalContext configuration.
 */
package zero.data;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.HeterogeneousBatchKind;
import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.factory.DataFactory;
import com.ibm.pdq.runtime.handlers.CallHandler;
import com.ibm.pdq.runtime.handlers.CallHandlerWithParameters;
import com.ibm.pdq.runtime.handlers.ParameterHandler;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.trace.DataLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.data.internal.DataRuntimeExceptionFactory;
import zero.data.internal.EmptyStatementProvider;
import zero.data.internal.globalcontext.CachedStatementProvider;
import zero.data.spi.DataSourceProvider;
import zero.data.spi.StatementProvider;
import zero.util.ExceptionUtils;

/**
 * The constructor used sets how connections are handled everywhere below. With a DataSource, the
 * connection field is refilled on each use outside a transaction and closed afterward. With a
 * Connection, the field holds that connection for good and closeConnection never closes it.
 */
public class Manager implements Data {
	private static final String CLASS_NAME = Manager.class.getCanonicalName();
	/**
	 * The second argument names the resource bundle this logger uses for its messages.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");
	static {
		// Runs once, when the class loads, and affects the whole JVM. If the configured root holds
		// config/logging.properties, that path is stored in the pdq.configFile system property;
		// e.g. root /app gives /app/config/logging.properties. With no root, or no such file,
		// nothing is set.
		String appRoot = (String) GlobalContext.zget("/config/root");
		if (null != appRoot) {
			String configPath = appRoot + "/config/logging.properties";
			if (new File(configPath).exists()) {
				System.setProperty("pdq.configFile", configPath);
			}
		}
	}

	/**
	 * vendor and version cache the lowercased database product name and version.
	 * ensureDatabaseMetaData fills them while either is null, and nothing in this class resets
	 * them.
	 */
	protected String vendor = null;
	protected String version = null;
	/**
	 * The public constructors set exactly one of datasource and connection. A null datasource is
	 * what makes retrieveConnection and closeConnection treat connection as owned by the caller.
	 */
	protected DataSource datasource = null;
	/**
	 * The constructors replace this default only with a non-null provider, so the null branch in
	 * getData applies only if a subclass assigns null.
	 */
	protected StatementProvider statementProvider = new EmptyStatementProvider();
	/**
	 * The connection currently in use. For a DataSource-backed instance it is replaced on each
	 * retrieveConnection outside a transaction, and set to null after a successful close.
	 */
	protected Connection connection = null;
	/**
	 * Holds one UUID per open begin, with the innermost on top. Its depth decides when
	 * endTransaction restores autocommit and lets the connection close.
	 */
	protected Stack<UUID> transactions = new Stack<UUID>();

	/**
	 * Leaves both datasource and connection null, so retrieveConnection throws
	 * DATASOURCE_AND_CONNECTION_NULL until a subclass sets one of them.
	 */
	protected Manager() {
		super();
	}

	public Manager(DataSource datasource, StatementProvider statementProvider) {
		final String METHOD_NAME = "Manager";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { datasource, statementProvider });
		}
		// Rejects a null DataSource at construction with a DataRuntimeException, before any field
		// is assigned.
		if (datasource == null) {
			DataRuntimeException e = DataRuntimeExceptionFactory
					.create(zero.data.utils.Messages.__("DATASOURCE_CANNOT_BE_NULL"));
			throw e;
		}
		// A null provider keeps the EmptyStatementProvider default, which is how the one-argument
		// constructors end up with it.
		if (null != statementProvider) {
			this.statementProvider = statementProvider;
		}
		this.datasource = datasource;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	/**
	 * The given connection is returned by every retrieveConnection call. Because datasource stays
	 * null, closeConnection never closes it, so closing it is left to the caller.
	 */
	public Manager(Connection connection, StatementProvider statementProvider) {
		final String METHOD_NAME = "Manager";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { connection, statementProvider });
		}
		if (connection == null) {
			DataRuntimeException e = DataRuntimeExceptionFactory
					.create(zero.data.utils.Messages.__("CONNECTION_CANNOT_BE_NULL"));
			throw e;
		}
		if (null != statementProvider) {
			this.statementProvider = statementProvider;
		}
		this.connection = connection;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	public Manager(DataSource datasource) {
		this(datasource, null);
	}

	public Manager(Connection connection) {
		this(connection, null);
	}

	/**
	 * create(dbKey) and create(providerName, dbKey) skip the validity check; the forms taking a
	 * boolean can add it.
	 */
	public static Manager create(String dbKey) {
		final String METHOD_NAME = "create";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, dbKey);
		}
		Manager manager = create(dbKey, false);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, manager);
		}
		return manager;
	}

	public static Manager create(String providerName, String dbKey) {
		final String METHOD_NAME = "create";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, dbKey);
		}
		Manager manager = create(providerName, dbKey, false);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, manager);
		}
		return manager;
	}

	/**
	 * With checkIsValid true, isValid() opens a connection to read database metadata. A database
	 * that cannot be reached therefore fails here with MANAGER_CREATE_FAILED rather than on first
	 * use, and the metadata read stays cached in the new instance.
	 */
	public static Manager create(String providerName, String dbKey, boolean checkIsValid) {
		final String METHOD_NAME = "create";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { providerName, dbKey, checkIsValid });
		}

		DataSourceAndStatementProvider instanceData = getDataSourceAndStatementProvider(providerName, dbKey);
		Manager manager = new Manager(instanceData.getDataSource(), instanceData.getStatementProvider());

		if (checkIsValid && !manager.isValid()) {
			DataRuntimeException e = DataRuntimeExceptionFactory
					.create(zero.data.utils.Messages.__("MANAGER_CREATE_FAILED"));
			throw e;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, manager);
		}
		return manager;
	}

	/**
	 * Same as the three-argument form, except that the provider name comes from
	 * /config/defaults/datasource/provider.
	 */
	public static Manager create(String dbKey, boolean checkIsValid) {
		final String METHOD_NAME = "create";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { dbKey, checkIsValid });
		}
		DataSourceAndStatementProvider instanceData = getDataSourceAndStatementProvider(dbKey);
		Manager manager = new Manager(instanceData.getDataSource(), instanceData.getStatementProvider());
		if (checkIsValid && !manager.isValid()) {
			DataRuntimeException e = DataRuntimeExceptionFactory
					.create(zero.data.utils.Messages.__("MANAGER_CREATE_FAILED"));
			throw e;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, manager);
		}
		return manager;
	}

	/**
	 * Builds the wrapped error from the config path for the key and the cause's message; e.g.
	 * dbKey orders gives /config/db/orders. The cause itself is attached to the new exception.
	 */
	private static DataRuntimeException makeDefaultThrowable(String dbKey, Throwable t) {
		DataRuntimeException e = DataRuntimeExceptionFactory.create(
				zero.data.utils.Messages.___2("MANAGER_CREATE_FAILED_DETAILS", new Object[] {
						"/config/db/" + dbKey, t.getMessage() }), t);
		return e;
	}

	/**
	 * Pairs the two values that the create methods need to call the DataSource constructor.
	 */
	protected interface DataSourceAndStatementProvider {
		public DataSource getDataSource();

		public StatementProvider getStatementProvider();
	}

	/**
	 * Reads a class name from GlobalContext under the key
	 * /config/data/providers/datasource#providerName; e.g. providerName jdbc reads
	 * /config/data/providers/datasource#jdbc. It then creates that class through its no-argument
	 * constructor and asks it for the DataSource of dbKey.
	 */
	protected static DataSourceAndStatementProvider getDataSourceAndStatementProvider(String providerName, String dbKey) {
		final DataSource dataSource;
		try {
			String className = (String) GlobalContext.zget(
					"/config/data/providers/datasource" + "#" + providerName);
			DataSourceProvider dataSourceProvider = (DataSourceProvider) Class.forName(className).newInstance();
			dataSource = dataSourceProvider.getDataSourceByKey(dbKey);
		} catch (DataRuntimeException e) {
			throw makeDefaultThrowable(dbKey, e);
		} catch (IllegalAccessException e) {
			throw makeDefaultThrowable(dbKey, e);
		} catch (InstantiationException e) {
			throw makeDefaultThrowable(dbKey, e);
		} catch (ClassNotFoundException e) {
			throw makeDefaultThrowable(dbKey, e);
		}
		// The statement provider is built from dbKey alone, whichever data source provider was
		// chosen above.
		final StatementProvider statementProvider = new CachedStatementProvider(dbKey);

		// Both values are captured once, so every getter call on this object returns the same two
		// instances.
		return new DataSourceAndStatementProvider() {
			@Override
			public DataSource getDataSource() {
				return dataSource;
			}

			@Override
			public StatementProvider getStatementProvider() {
				return statementProvider;
			}
		};
	}

	protected static DataSourceAndStatementProvider getDataSourceAndStatementProvider(String dbKey) {
		String providerName = (String) GlobalContext.zget("/config/defaults/datasource/provider");
		return getDataSourceAndStatementProvider(providerName, dbKey);
	}

	/**
	 * Builds a fresh Data around the given connection on every call, and asks statementProvider
	 * for its statement map each time.
	 */
	protected Data getData(Connection connection) {
		final String METHOD_NAME = "getData";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, connection);
		}
		Data data;
		if (null == statementProvider) {
			data = DataFactory.getData(connection);
		} else {
			Map sqlOverrides = statementProvider.getStatements();
			data = DataFactory.getData(connection, sqlOverrides);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, data);
		}
		return data;
	}

	public Connection retrieveConnection() {
		final String METHOD_NAME = "retrieveConnection";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		Connection result = null;
		// Without a DataSource, the caller's connection is returned as is on every call, whether
		// or not a transaction is open. The method throws only when that connection is also null.
		if (datasource == null) {
			if (this.connection == null) {
				DataRuntimeException e = DataRuntimeExceptionFactory
						.create(zero.data.utils.Messages.__("DATASOURCE_AND_CONNECTION_NULL"));
				throw e;
			}
			if (logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "CONNECTION_USING",
						new Object[] { this.connection.getClass().getCanonicalName(),
								Integer.valueOf(this.connection.hashCode()) });
			}
			result = this.connection;
		} else {
			try {
				// Inside a transaction the existing connection is reused, so all nested work runs
				// on one connection. Otherwise a new connection from the DataSource replaces the
				// field.
				if (!isInTransaction()) {
					this.connection = datasource.getConnection();
				}
				// Catches a DataSource that returns null instead of throwing.
				if (this.connection == null) {
					DataRuntimeException e = DataRuntimeExceptionFactory
							.create(zero.data.utils.Messages.__("CONNECTION_NULL"));
					throw e;
				}
				if (logger.isLoggable(Level.FINEST)) {
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "CONNECTION_USING",
							new Object[] { this.connection.getClass().getCanonicalName(),
									Integer.valueOf(this.connection.hashCode()) });
				}
				result = this.connection;
			} catch (SQLException e) {
				DataRuntimeException ex = DataRuntimeExceptionFactory
						.create(
								zero.data.utils.Messages.___2("CONNECTION_FAILED",
										datasource.getClass().getCanonicalName()), e);
				throw ex;
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public void closeConnection() {
		final String METHOD_NAME = "closeConnection";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		// Only connections taken from the DataSource are ever closed. A caller-supplied connection
		// reaches the final else branch and stays open.
		if (datasource != null) {
			if (connection != null) {
				try {
					// Inside a transaction the close is skipped. Each statement method's
					// closeConnection then leaves the shared connection open for the next
					// statement and for the final commit or rollback.
					if (isInTransaction()) {
						if (logger.isLoggable(Level.FINEST))
							LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME,
									"CONNECTION_NOT_AUTO_COMMIT_NOT_CLOSED");
					} else {
						// If close throws, the catch below logs at FINEST only and connection
						// keeps its old value, so later calls still see and use it.
						connection.close();
						if (logger.isLoggable(Level.FINEST)) {
							LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "CONNECTION_CLOSED",
									new Object[] { connection.getClass().getCanonicalName(),
											Integer.valueOf(connection.hashCode()) });
						}
						connection = null;
						while (!transactions.empty())
							transactions.pop();
					}
				} catch (SQLException e) {
					if (logger.isLoggable(Level.FINEST)) {
						LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "CONNECTION_CLOSE_FAILURE", e);
					}

				}
			} else {
				// Reached when closeConnection runs twice; e.g. close() after a statement method
				// has already closed and nulled the connection. It logs SEVERE and does not throw.
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CONNECTION_NULL");
			}
		} else {
			if (logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "DATASOURCE_NULL");
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public boolean isInTransaction() {
		final String METHOD_NAME = "isInTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		// Both parts are required: a non-empty stack alone does not count as a transaction unless
		// a connection is also held.
		boolean result = ((transactions.empty() == false) && (null != connection));
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, Boolean.valueOf(result));
		}
		return result;
	}

	/**
	 * Acts on the connection field directly, without retrieveConnection, so a connection must
	 * already be in place, as beginTransaction and endTransaction ensure. A failure is rethrown
	 * with both hash codes and the requested value.
	 */
	public void setAutoCommit(boolean useAutoCommit) {
		final String METHOD_NAME = "setAutoCommit";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, Boolean.valueOf(useAutoCommit));
		}
		try {
			connection.setAutoCommit(useAutoCommit);
		} catch (SQLException e) {
			DataRuntimeException ex = DataRuntimeExceptionFactory
					.create(
							zero.data.utils.Messages.___2("SET_AUTO_COMMIT_FAILURE", new Object[] {
									Integer.valueOf(connection.hashCode()), Boolean.valueOf(useAutoCommit),
									Integer.valueOf(hashCode()) }), e);

			throw ex;
		} finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public boolean getAutoCommit() {
		final String METHOD_NAME = "getAutoCommit";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		Boolean result = null;
		try {
			// result is assigned before the return so the finally block logs the value read; when
			// the read fails, null is logged.
			result = Boolean.valueOf(connection.getAutoCommit());
			return result.booleanValue();
		} catch (SQLException e) {
			DataRuntimeException ex = DataRuntimeExceptionFactory
					.create(
							zero.data.utils.Messages.___2("GET_AUTO_COMMIT_FAILURE",
									new Object[] { Integer.valueOf(connection.hashCode()), Integer.valueOf(hashCode()) }),
							e);

			throw ex;
		} finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
	}

	public int getTransactionIsolation() {
		final String METHOD_NAME = "getTransactionIsolation";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		Integer result = null;
		try {
			// The int is the JDBC isolation constant of the connection; e.g. 2 is
			// Connection.TRANSACTION_READ_COMMITTED.
			result = Integer.valueOf(connection.getTransactionIsolation());
			return result.intValue();
		} catch (SQLException e) {
			DataRuntimeException ex = DataRuntimeExceptionFactory
					.create(
							zero.data.utils.Messages.___2("GET_ISOLATION_LEVEL_FAILURE",
									new Object[] { Integer.valueOf(connection.hashCode()), Integer.valueOf(hashCode()) }),
							e);

			throw ex;
		} finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
	}

	public void setTransactionIsolation(int level) {
		final String METHOD_NAME = "setTransactionIsolation";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, Integer.valueOf(level));
		}
		try {
			// level goes straight to the JDBC connection; the exit trace is logged only when the
			// call succeeds.
			connection.setTransactionIsolation(level);
		} catch (SQLException e) {
			DataRuntimeException ex = DataRuntimeExceptionFactory
					.create(
							zero.data.utils.Messages.___2("SET_ISOLATION_LEVEL_FAILURE",
									new Object[] { Integer.valueOf(connection.hashCode()), Integer.valueOf(level),
											Integer.valueOf(hashCode()) }), e);
			throw ex;
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Uses the connection's current isolation and returns the value the transaction produced.
	 */
	public Object inTransaction(ValueLocalTransaction tx) throws Exception {
		final String METHOD_NAME = "inTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, tx);
		}
		Object result = inTransaction(null, tx);
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
		return result;
	}

	public Object inTransaction(Integer level, ValueLocalTransaction tx) throws Exception {
		final String METHOD_NAME = "inTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, tx);
		}
		Object result;
		try {
			// The cast means a ValueLocalTransaction must also be a LocalTransaction for this call
			// to succeed.
			inTransaction(level, (LocalTransaction) tx);
			// getValue is read whenever the inner call returns normally, which includes the case
			// where the inner call absorbed a RollbackException.
			result = tx.getValue();
		} catch (Exception e) {
			if (!RollbackException.class.isAssignableFrom(e.getClass())) {
				// We did eat the RollbackException so that we can return a null
				// value,
				// but we let any other Exceptions go so that they can propagate
				// on.
				throw e;
			}
			result = null;
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
		return result;
	}

	/**
	 * Run the code in the LocalTransaction using the default transaction
	 * isolation level.
	 * 
	 * @param tx
	 * @throws Exception
	 */
	public void inTransaction(LocalTransaction tx) throws Exception {
		final String METHOD_NAME = "inTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, tx);
		}
		inTransaction(null, tx);
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Runs tx between beginTransaction(level) and commitTransaction; a null level keeps the
	 * connection's current isolation. A nested call shares the outer connection and must pass null
	 * or the outer level.
	 */
	public void inTransaction(Integer level, LocalTransaction tx) throws Exception {
		final String METHOD_NAME = "inTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { level, tx });
		}
		String uuid = null;

		try {
			beginTransaction(level);
			// The UUID is read right after begin so the catch block can tell a begin failure, with
			// uuid still null, from a failure in tx or in commit.
			uuid = ((UUID) transactions.peek()).toString();
			tx.execute();
			// If commit throws, endTransaction has not run, so the UUID is still on the stack and
			// the rollback below can pop it.
			commitTransaction();

		} catch (Exception e) {
			String message = null;
			if (null != uuid && null != connection) {
				try {
					// A rollback failure is logged SEVERE and not rethrown, so the caller gets the
					// exception from tx or commit, not the one from the rollback.
					rollbackTransaction();
				} catch (DataRuntimeException dre) {
					LogHelper
							.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "END_TRANSACTION_FAILURE",
									new Object[] {
											Integer.valueOf(connection.hashCode()), Integer.valueOf(hashCode()) },
									dre);
				}
				message = zero.data.utils.Messages.___2("TRANSACTION_FAILURE", new Object[] { uuid });
			} else {
				message = zero.data.utils.Messages.__("BEGIN_TRANSACTION_FAILURE");
			}
			// The rethrown exception is the root cause from ExceptionUtils.getRootCause, not e
			// itself. For example, a DataRuntimeException wrapping an SQLException comes out as a
			// new DataRuntimeException that carries the message built above.
			Exception e1 = (Exception) ExceptionUtils.getRootCause(e);
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, message, e1);
			// A RollbackException at the root ends the method normally after the rollback, so tx
			// can abort without the caller seeing an exception. Any other root is rethrown, with
			// SQLExceptions wrapped first.
			if (!RollbackException.class.isAssignableFrom(e1.getClass())) {
				if (SQLException.class.isAssignableFrom(e1.getClass())) {
					DataRuntimeException ex = DataRuntimeExceptionFactory.create(message, e1);
					throw ex;
				}
				throw e1;
			}
		} finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	/**
	 * Rolls back the whole connection, not only the innermost nesting level, then pops one UUID
	 * through endTransaction. With no open transaction it throws TRANSACTION_NOT_STARTED before
	 * touching the connection.
	 */
	public void rollbackTransaction() {
		final String METHOD_NAME = "rollbackTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		if ((transactions.empty() == true) || (null == connection)) {
			DataRuntimeException ex = DataRuntimeExceptionFactory
					.create(zero.data.utils.Messages.__("TRANSACTION_NOT_STARTED"));
			throw ex;
		}
		try {
			connection.rollback();
			if (logger.isLoggable(Level.FINE)) {
				LogHelper
						.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TRANSACTION_ROLLBACK",
								new Object[] { transactions.toString(), Integer.valueOf(hashCode()),
										Integer.valueOf(connection.hashCode()) });
			}
		} catch (SQLException e) {
			DataRuntimeException ex = DataRuntimeExceptionFactory
					.create(zero.data.utils.Messages.__("TRANSACTION_ROLLBACK_FAILURE"), e);
			throw ex;
		}
		endTransaction();
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Commits the connection at every nesting depth, so an inner commit already commits all work
	 * done so far on the shared connection. The stack entry is popped only after the commit
	 * succeeds.
	 */
	public void commitTransaction() {
		final String METHOD_NAME = "commitTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			connection.commit();
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TRANSACTION_COMMIT",
						new Object[] { Integer.valueOf(hashCode()), Integer.valueOf(connection.hashCode()) });
			}
			endTransaction();
		} catch (SQLException e) {
			DataRuntimeException ex = DataRuntimeExceptionFactory
					.create(zero.data.utils.Messages.__("TRANSACTION_COMMIT_FAILURE"), e);
			throw ex;
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Filled in order with the existing UUID, the existing level, the new UUID and the requested
	 * level.
	 */
	private static String MUST_MATCH_LEVEL = "Joining transaction isolation level must match existing transaction:\n"
			+ "\tExisting\n"
			+ "\t\transaction -> %s isolation -> %s\n"
			+ "\tNew transaction -> %s isolation -> %s\n";

	/**
	 * Order matters. The connection is fetched before isInTransaction so a nested begin reuses the
	 * open one, and the UUID is pushed only after every check and setting has passed, so a failed
	 * begin leaves the stack as it was.
	 */
	public void beginTransaction(Integer level) {
		final String METHOD_NAME = "beginTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		this.connection = retrieveConnection();
		boolean isFirstTx = !isInTransaction();
		UUID existingTx = null;
		if (isFirstTx) {
			// Only the outermost begin turns autocommit off; endTransaction turns it back on when
			// the last UUID is popped.
			setAutoCommit(false);
		} else {
			existingTx = (UUID) transactions.peek();
		}
		UUID newTx = UUID.randomUUID();
		if (null != level) {
			int existingLevel = getTransactionIsolation();
			// Example: the outer begin used level 2 (read committed) and a nested begin asks for 8
			// (serializable). The mismatch throws before the push, and the outer transaction is
			// left as it was. A nested begin with a null level skips this check entirely.
			if (!isFirstTx && (level.intValue() != existingLevel)) {
				DataRuntimeException ex = DataRuntimeExceptionFactory.create(String
						.format(MUST_MATCH_LEVEL, new Object[] { existingTx.toString(), Integer.valueOf(existingLevel),
								newTx.toString(), level }));
				throw ex;
			}
			try {
				setTransactionIsolation(level.intValue());
			} catch (RuntimeException e) {
				// Nothing was pushed, so an outermost begin gives its connection back here.
				if (isFirstTx) {
					setAutoCommit(true);
					closeConnection();
				}
				throw e;
			}
		}
		transactions.push(newTx);
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TRANSACTION_START",
					new Object[] { Integer.valueOf(hashCode()), Integer.valueOf(this.connection.hashCode()) });
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Begins without changing the connection's isolation level.
	 */
	public void beginTransaction() {
		final String METHOD_NAME = "beginTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		beginTransaction(null);
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Pops one level per call. With two nested begins holding A then B, the first call pops B,
	 * leaves autocommit off, and closeConnection keeps the connection because A remains. The
	 * second call pops A, restores autocommit, and closes and nulls the connection. With
	 * connection null it changes nothing.
	 */
	public void endTransaction() {
		final String METHOD_NAME = "endTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		if (connection != null) {
			transactions.pop();
			if (transactions.empty()) {
				setAutoCommit(true);
			}
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	/**
	 * Returns the innermost UUID as a string; with no open transaction, Stack.peek throws
	 * EmptyStackException.
	 */
	public String getCurrentTransactionId() {
		return ((UUID) transactions.peek()).toString();
	}

	/**
	 * Each query method gets a connection, runs the statement, and calls closeConnection, also when
	 * the statement throws. Inside a transaction, or with a caller-supplied connection, that leaves
	 * the connection open.
	 */
	public <T> T query(String sql, ResultHandler<T> handler, Object... parameters) {
		final String METHOD_NAME = "query";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, handler, parameters });
		}
		this.connection = retrieveConnection();
		T result;
		try {
			result = getData(this.connection).query(sql, handler, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public Map<String, Object>[] queryArray(String sql, Object... parameters) {
		final String METHOD_NAME = "queryArray";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, parameters });
		}
		this.connection = retrieveConnection();
		Map<String, Object>[] result;
		try {
			result = getData(this.connection).queryArray(sql, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public <T> T[] queryArray(String sql, Class<T> beanClass, Object... parameters) {
		final String METHOD_NAME = "queryArray";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, beanClass, parameters });
		}
		this.connection = retrieveConnection();
		T[] result;
		try {
			result = getData(this.connection).queryArray(sql, beanClass, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public <T> T[] queryArray(String sql, RowHandler<T> handler, Object... parameters) {
		final String METHOD_NAME = "queryArray";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, handler, parameters });
		}
		this.connection = retrieveConnection();
		T[] result;
		try {
			result = getData(this.connection).queryArray(sql, handler, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public Map<String, Object> queryFirst(String sql, Object... parameters) {
		final String METHOD_NAME = "queryFirst";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, parameters });
		}
		this.connection = retrieveConnection();
		Map<String, Object> result;
		try {
			result = getData(this.connection).queryFirst(sql, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public <T> T queryFirst(String sql, Class<T> beanClass, Object... parameters) {
		final String METHOD_NAME = "queryFirst";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, beanClass, parameters });
		}
		this.connection = retrieveConnection();
		T result;
		try {
			result = getData(this.connection).queryFirst(sql, beanClass, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public <T> T queryFirst(String sql, RowHandler<T> handler, Object... parameters) {
		final String METHOD_NAME = "queryFirst";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, handler, parameters });
		}
		this.connection = retrieveConnection();
		T result;
		try {
			result = getData(this.connection).queryFirst(sql, handler, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	/**
	 * Unlike the list and array forms, this one does not close the connection, because the
	 * returned iterator is built on it. Closing is left to a later closeConnection or close()
	 * call, which acts on whatever the connection field holds at that time.
	 */
	public Iterator<Map<String, Object>> queryIterator(String sql, Object... parameters) {
		final String METHOD_NAME = "queryIterator";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, parameters });
		}
		this.connection = retrieveConnection();
		Iterator<Map<String, Object>> result = getData(this.connection).queryIterator(sql, parameters);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	/**
	 * Leaves the connection open for the iterator, like the map-based form above.
	 */
	public <T> Iterator<T> queryIterator(String sql, Class<T> beanClass, Object... parameters) {
		final String METHOD_NAME = "queryIterator";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, beanClass, parameters });
		}
		this.connection = retrieveConnection();
		Iterator<T> result = getData(this.connection).queryIterator(sql, beanClass, parameters);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	/**
	 * Leaves the connection open for the iterator, like the other queryIterator forms.
	 */
	public <T> Iterator<T> queryIterator(String sql, RowHandler<T> handler, Object... parameters) {
		final String METHOD_NAME = "queryIterator";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, handler, parameters });
		}
		this.connection = retrieveConnection();
		Iterator<T> result = getData(this.connection).queryIterator(sql, handler, parameters);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public List<Map<String, Object>> queryList(String sql, Object... parameters) {
		final String METHOD_NAME = "queryList";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, parameters });
		}
		this.connection = retrieveConnection();
		List<Map<String, Object>> result;
		try {
			result = getData(this.connection).queryList(sql, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public <T> List<T> queryList(String sql, Class<T> beanClass, Object... parameters) {
		final String METHOD_NAME = "queryList";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, beanClass, parameters });
		}
		this.connection = retrieveConnection();
		List<T> result;
		try {
			result = getData(this.connection).queryList(sql, beanClass, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public <T> List<T> queryList(String sql, RowHandler<T> handler, Object... parameters) {
		final String METHOD_NAME = "queryList";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, handler, parameters });
		}
		this.connection = retrieveConnection();
		List<T> result;
		try {
			result = getData(this.connection).queryList(sql, handler, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	/**
	 * Returns a live JDBC ResultSet, so the connection is not closed and stays in the field. No
	 * exit trace is logged.
	 */
	public ResultSet queryResults(String sql, Object... parameters) {
		final String METHOD_NAME = "queryResults";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, parameters });
		}
		this.connection = retrieveConnection();
		ResultSet result = getData(this.connection).queryResults(sql, parameters);
		return result;
	}

	public int update(String sql, Object... parameters) {
		final String METHOD_NAME = "update";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, parameters });
		}
		this.connection = retrieveConnection();
		int result;
		try {
			result = getData(this.connection).update(sql, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, Integer.valueOf(result));
		}
		return result;
	}

	/**
	 * Validation runs before a connection is taken, so bad column names throw without touching the
	 * database. Unlike the interface update overload further down, this form upper-cases the names
	 * before passing them as the generated-key columns.
	 */
	public <T> T insert(String sql, Class<T> returnClass, String[] columnNames, Object... parameters) {
		final String METHOD_NAME = "insert";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, returnClass, columnNames, parameters });
		}
		validateColumnNames(columnNames);
		this.connection = retrieveConnection();
		// Upper-cases the caller's array in place, the same in every locale; the caller sees the
		// changed names after the call.
		for (int i = 0; i < columnNames.length; i++) {
			// For example, {"id", "orderNo"} becomes {"ID", "ORDERNO"}.
			columnNames[i] = columnNames[i].toUpperCase(Locale.ENGLISH);
		}
		T result;
		try {
			result = getData(this.connection).update(sql, returnClass, columnNames, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	/**
	 * Always throws; the checks in validateColumnNames continue past a call only in the compiler's
	 * view.
	 */
	private void throwException(String message) {
		throw DataRuntimeExceptionFactory.create(message);
	}

	/**
	 * Checks in order: a null array, an empty array, then each element for null or empty,
	 * reporting the zero-based index. For example, {"ID", ""} fails with element 1 in columnNames
	 * cannot be a zero length String.
	 */
	private void validateColumnNames(String[] columnNames) {
		if (null == columnNames) {
			throwException("columnNames cannot be null");
		}
		if (0 == columnNames.length) {
			throwException("columnNames must have a value");
		} else {
			int i = 0;
			for (String columnName : columnNames) {
				if (null == columnName) {
					throwException("element " + i + " in columnNames cannot be null");
				}
				if (0 == columnName.length()) {
					throwException("element " + i + " in columnNames cannot be a zero length String");
				}
				i++;
			}
		}
	}

	/**
	 * The three updateMany forms differ only in how the parameter sets are supplied, and each
	 * returns Data.updateMany's array as is.
	 */
	public <T> int[] updateMany(String sql, Iterable<T> parameters) {
		final String METHOD_NAME = "updateMany";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, parameters });
		}
		this.connection = retrieveConnection();
		int[] result;
		try {
			result = getData(this.connection).updateMany(sql, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public <T> int[] updateMany(String sql, Iterator<T> parameters) {
		final String METHOD_NAME = "updateMany";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, parameters });
		}
		this.connection = retrieveConnection();
		int[] result;
		try {
			result = getData(this.connection).updateMany(sql, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public <T> int[] updateMany(String sql, T[] parameters) {
		final String METHOD_NAME = "updateMany";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { sql, parameters });
		}
		this.connection = retrieveConnection();
		int[] result;
		try {
			result = getData(this.connection).updateMany(sql, parameters);
		} finally {
			closeConnection();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	/**
	 * Any Throwable from isValid(true) becomes false instead of propagating, including the
	 * DataRuntimeException that ensureDatabaseMetaData raises when no connection can be had.
	 */
	public boolean isValid() {
		final String METHOD_NAME = "isValid";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		boolean result = true;
		try {
			result = isValid(true);
		} catch (Throwable e) {
			result = false;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, Boolean.valueOf(result));
		}
		return result;
	}

	/**
	 * The result starts false only when both datasource and connection are null.
	 * ensureDatabaseMetaData then runs regardless, and an exception it throws leaves this method.
	 */
	public boolean isValid(boolean suppressException) {
		final String METHOD_NAME = "isValid";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, Boolean.valueOf(suppressException));
		}
		boolean result = true;
		if ((null == this.datasource) && (null == this.connection)) {
			result = false;
		}

		ensureDatabaseMetaData();
		if ((this.vendor == null) || (this.vendor.indexOf(this.vendor) < 0)) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "BAD_VENDOR",
					new Object[] { this.vendor });
			result = false;
		}

		if ((this.version == null) || (!this.version.startsWith(this.version))
				|| (this.version.indexOf(new StringBuilder().append(" ").append(this.version).toString()) >= 0)) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "BAD_VERSION",
					new Object[] { this.version });
			result = false;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, Boolean.valueOf(result));
		}
		return result;
	}

	/**
	 * The first call may open and close a connection to read metadata; later calls return the
	 * cached lowercased value.
	 */
	public String getVendor() {
		final String METHOD_NAME = "getVendor";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		ensureDatabaseMetaData();
		String result = this.vendor;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	public String getVersion() {
		final String METHOD_NAME = "getVersion";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		ensureDatabaseMetaData();
		String result = this.version;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return result;
	}

	/**
	 * Fills vendor and version only while either is null, so after one success no further
	 * connections are opened here. The vendor is lowercased with the default locale, the version
	 * with Locale.ENGLISH.
	 */
	private void ensureDatabaseMetaData() {
		final String METHOD_NAME = "ensureDatabaseMetaData";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		Connection con = null;
		if ((this.vendor == null) || (this.version == null)) {
			try {
				con = retrieveConnection();
				DatabaseMetaData dmd = con.getMetaData();

				String theVendor = dmd.getDatabaseProductName().toLowerCase();
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "VENDOR",
							new Object[] { theVendor });
				}
				this.vendor = theVendor;

				String theVersion = dmd.getDatabaseProductVersion().toLowerCase(Locale.ENGLISH);
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "VERSION",
							new Object[] { theVersion });
				}
				this.version = theVersion;
			} catch (SQLException e) {
				DataRuntimeException ex = DataRuntimeExceptionFactory
						.create(zero.data.utils.Messages.__("DB_INFO_FAILURE"));
				throw ex;
			} finally {
				// Closed like any other use: a transaction's or the caller's connection stays open.
				if (null != con)
					closeConnection();
			}
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
	}

	public DataSource getDataSource() {
		return this.datasource;
	}

	public StoredProcedureResult call(String sql, Object... params) {
		// not implemented
		return null;
	}

	/**
	 * The call overloads follow the query pattern of fetching, delegating to Data.call and closing
	 * in finally, but they log no entry or exit.
	 */
	public <T> T call(String sql, CallHandler<T> handler, Object... params) {
		this.connection = retrieveConnection();
		T result;
		try {
			result = getData(this.connection).call(sql, handler, params);
		} finally {
			closeConnection();
		}
		return result;
	}

	public <T> T call(String sql, CallHandlerWithParameters<T> handler, Object... params) {
		this.connection = retrieveConnection();
		T result;
		try {
			result = getData(this.connection).call(sql, handler, params);
		} finally {
			closeConnection();
		}
		return result;
	}

	public <T> T call(String sql, ParameterHandler parameterHandler,
			CallHandlerWithParameters<T> callHandlerWithParameters, Object... params) {
		this.connection = retrieveConnection();
		T result;
		try {
			result = getData(this.connection).call(sql, parameterHandler, callHandlerWithParameters, params);
		} finally {
			closeConnection();
		}
		return result;
	}

	/**
	 * Releases only through closeConnection, so inside a transaction, or with a caller-supplied
	 * connection, the connection stays open.
	 */
	@Override
	public void close() {
		closeConnection();
	}

	@Override
	public void commit() {
		commitTransaction();
	}

	/**
	 * The batch methods and getLogger are not supported and throw UnsupportedOperationException on
	 * every call.
	 */
	@Override
	public int[][] endBatch() {
		throw new UnsupportedOperationException();
	}

	@Override
	public HeterogeneousBatchKind getBatchKind() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Same as retrieveConnection: outside a transaction, each call takes a new connection from the
	 * DataSource and stores it in the field. Releasing it is up to a later closeConnection.
	 */
	@Override
	public Connection getConnection() {
		return retrieveConnection();
	}

	@Override
	public DataLogger getLogger() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The interface overloads below follow the same fetch, delegate and close-in-finally pattern,
	 * without trace logging.
	 */
	@Override
	public <T> T query(int resultSetType, int resultSetConcurrency, int resultSetHoldability, String sql,
			ResultHandler<T> handler, Object... parameters) {
		this.connection = retrieveConnection();
		T result;
		try {
			result = getData(connection).query(resultSetType, resultSetConcurrency, resultSetHoldability, sql, handler,
					parameters);
		} finally {
			closeConnection();
		}
		return result;
	}

	@Override
	public <T> T query(int resultSetType, int resultSetConcurrency, int resultSetHoldability, String sql,
			ParameterHandler paramHandler, ResultHandler<T> handler, Object... parameters) {
		this.connection = retrieveConnection();
		T result;
		try {
			result = getData(connection).query(resultSetType, resultSetConcurrency, resultSetHoldability, sql,
					paramHandler, handler, parameters);
		} finally {
			closeConnection();
		}
		return result;
	}

	@Override
	public <T> T[] queryArray(String sql, Class<T> returnType, RowHandler<T> handler, Object... parameters) {
		this.connection = retrieveConnection();
		T[] result;
		try {
			result = getData(connection).queryArray(sql, returnType, handler, parameters);
		} finally {
			closeConnection();
		}
		return result;
	}

	/**
	 * Like the other iterator forms, this leaves the connection open and held in the field.
	 */
	@Override
	public Iterator<Map<String, Object>> queryIterator(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability, String sql, Object... parameters) {
		this.connection = retrieveConnection();
		Iterator<Map<String, Object>> result = getData(connection).queryIterator(resultSetType, resultSetConcurrency,
				resultSetHoldability, sql, parameters);
		return result;
	}

	@Override
	public <T> Iterator<T> queryIterator(int resultSetType, int resultSetConcurrency, int resultSetHoldability,
			String sql, Class<T> clazz, Object... parameters) {
		this.connection = retrieveConnection();
		Iterator<T> result = getData(connection).queryIterator(resultSetType, resultSetConcurrency, resultSetHoldability,
				sql, clazz, parameters);
		return result;
	}

	@Override
	public <T> Iterator<T> queryIterator(int resultSetType, int resultSetConcurrency, int resultSetHoldability,
			String sql, RowHandler<T> rowHandler, Object... parameters) {
		this.connection = retrieveConnection();
		Iterator<T> result = getData(connection).queryIterator(resultSetType, resultSetConcurrency, resultSetHoldability,
				sql, rowHandler, parameters);
		return result;
	}

	/**
	 * Returns a live ResultSet, so the connection is left open, as in the shorter queryResults
	 * form.
	 */
	@Override
	public ResultSet queryResults(int resultSetType, int resultSetConcurrency, int resultSetHoldability, String sql,
			Object... parameters) {
		this.connection = retrieveConnection();
		ResultSet result = getData(connection).queryResults(resultSetType, resultSetConcurrency, resultSetHoldability,
				sql, parameters);
		return result;
	}

	@Override
	public void rollback() {
		rollbackTransaction();

	}

	@Override
	public void startBatch(HeterogeneousBatchKind batchKind) {
		throw new UnsupportedOperationException();

	}

	@Override
	public <T> T update(String sql, Class<T> returnType, String[] autogenerated, Object... parameters) {
		this.connection = retrieveConnection();
		T result;
		try {
			result = getData(connection).update(sql, returnType, autogenerated, parameters);
		} finally {
			closeConnection();
		}
		return result;
	}

	/**
	 * Runs the literal statements in one Data.updateMany call on a single connection, which is
	 * closed afterward in the usual way.
	 */
	@Override
	public int[] updateMany(String... queries) {
		this.connection = retrieveConnection();
		int[] result;
		try {
			result = getData(connection).updateMany(queries);
		} finally {
			closeConnection();
		}
		return result;
	}

}
