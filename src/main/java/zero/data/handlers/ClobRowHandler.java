package zero.data.handlers;

import com.ibm.pdq.runtime.data.handlers.MapRowHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * This is a RowHandler that will get MappedRows with any
 * {@link java.sql.Clob Clob} objects replaced by their
 * {@link String String} values.
 */
public class ClobRowHandler implements RowHandler<Map<String, Object>> {
	private MapRowHandler _handler = new MapRowHandler();

	@Override
	public Map<String, Object> handle(ResultSet resultSet, Map<String, Object> row)
			throws SQLException {
		Map<String, Object> mapped = _handler.handle(resultSet, row);
		// Values are swapped through setValue, which leaves the map's structure unchanged, so
		// replacing while iterating is allowed; null values stay null.
		for (Map.Entry<String, Object> entry : mapped.entrySet()) {
			Object value = entry.getValue();
			if (value != null) {
				Class<? extends Object> clazz = value.getClass();
				if (Clob.class.isAssignableFrom(clazz)) {
					Clob clob = (Clob) value;
					// Clob positions start at 1, so this reads from the first character to the
					// end.
					entry.setValue(clob.getSubString(1L, (int) clob.length()));
				}
			}
		}
		
		return mapped;
	}


}
