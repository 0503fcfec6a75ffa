// SQL resources handed to scripts by zero.groovy.bindings.SQLUtilsBindings. A resource is a row of
// the table named by parentId, found by its column name (or, given a number, by its column id), on
// the JDBC database at /config/db/rainmaker ({url, user, password}). A counter is a row with the
// columns name and counter. Table and column names must be plain identifiers; values go as
// parameters. Rows come back as maps with lower-case column names.
import groovy.sql.Sql
import groovy.transform.Field

import zero.core.context.GlobalContext

/** The connection of the transaction that inTransaction runs on this thread. */
@Field final ThreadLocal<Sql> transaction = new ThreadLocal<Sql>()

def withSql(Closure work) {
    def sql = transaction.get()
    if (sql != null) return work(sql)
    def db = GlobalContext.zget('/config/db/rainmaker')
    if (db == null) throw new IllegalStateException('No database at /config/db/rainmaker')
    sql = Sql.newInstance(db.url, db.user, db.password)
    try {
        work(sql)
    } finally {
        sql.close()
    }
}

def ident(name) {
    if (!(name ==~ /[A-Za-z_][A-Za-z0-9_]*/)) throw new IllegalArgumentException("Not an identifier: " + name)
    name.toString()
}

/** [" WHERE a = ? AND b = ?", [values]] for a map of column to value. */
def where(Map criteria) {
    criteria ? [' WHERE ' + criteria.keySet().collect { ident(it) + ' = ?' }.join(' AND '), criteria.values() as List] : ['', []]
}

def key(resourceId) {
    resourceId instanceof Number ? [id: resourceId] : [name: resourceId]
}

def rows(sql, String query, List values) {
    sql.rows(query, values).collect { row -> row.collectEntries { k, v -> [k.toLowerCase(), v] } }
}

def find(sql, parentId, resourceId) {
    def (clause, values) = where(key(resourceId))
    def found = rows(sql, "SELECT * FROM ${ident(parentId)}$clause".toString(), values)
    found ? found[0] : null
}

def update(sql, parentId, Map fields, Map criteria) {
    def (clause, values) = where(criteria)
    sql.executeUpdate("UPDATE ${ident(parentId)} SET ${fields.keySet().collect { ident(it) + ' = ?' }.join(', ')}$clause".toString(),
            (fields.values() as List) + values)
}

/** Inserts the resource (a map of column to value); an existing one of that name (or id) is replaced when overwrite, else refused. Returns the stored row. */
def createResource(parentId, resource, overwrite, Object... more) {
    withSql { sql ->
        def resourceId = resource.name != null ? resource.name : resource.id
        if (resourceId != null && find(sql, parentId, resourceId) != null) {
            if (!overwrite) throw new IllegalStateException("Resource $resourceId exists in $parentId")
            update(sql, parentId, resource, key(resourceId))
        } else {
            sql.executeInsert("INSERT INTO ${ident(parentId)} (${resource.keySet().collect { ident(it) }.join(', ')}) VALUES (${resource.collect { '?' }.join(', ')})".toString(),
                    resource.values() as List)
        }
        resourceId != null ? find(sql, parentId, resourceId) : resource
    }
}

/** The resource, or null. */
def getResource(parentId, resourceId, Object... more) {
    withSql { sql -> find(sql, parentId, resourceId) }
}

/** One field of the resource, or defaultValue when the resource or its value is missing. */
def getResourceField(parentId, resourceName, fieldName, defaultValue) {
    def value = getResource(parentId, resourceName)?.get(ident(fieldName).toLowerCase())
    value != null ? value : defaultValue
}

/** The resources matching criteria (a map, null for all), with only the columns in fields (a list, null for all). */
def getResources(parentId, fields, criteria, Object... more) {
    withSql { sql ->
        def (clause, values) = where(criteria)
        def columns = fields ? fields.collect { ident(it) }.join(', ') : '*'
        rows(sql, "SELECT $columns FROM ${ident(parentId)}$clause".toString(), values)
    }
}

/** Sets the resource's other fields on the row of its name (or id); returns the rows changed. */
def updateResource(parentId, resource, Object... more) {
    def match = resource.name != null ? [name: resource.name] : [id: resource.id]
    def fields = resource.findAll { k, v -> !match.containsKey(k) }
    withSql { sql -> update(sql, parentId, fields, match) }
}

/** Sets fields on every row matching criteria; returns the rows changed. */
def updateResources(parentId, fields, criteria, Object... more) {
    withSql { sql -> update(sql, parentId, fields, criteria) }
}

/** Whether the resource was there to delete. */
def deleteResource(parentId, resourceName) {
    withSql { sql ->
        def (clause, values) = where(key(resourceName))
        sql.executeUpdate("DELETE FROM ${ident(parentId)}$clause".toString(), values) > 0
    }
}

/** Deletes every resource (or those matching the criteria map given first among the extras); returns how many. */
def deleteAllResources(parentId, Object... criteria) {
    withSql { sql ->
        def (clause, values) = where(criteria ? criteria[0] : null)
        sql.executeUpdate("DELETE FROM ${ident(parentId)}$clause".toString(), values)
    }
}

/** The resource, deleted; null when there was none. */
def getAndDeleteResource(parentId, resourceName, Object... more) {
    inTransaction {
        def resource = getResource(parentId, resourceName)
        if (resource != null) deleteResource(parentId, resourceName)
        resource
    }
}

/** Sets fields on the resource when it also matches criteria; returns it as it is then, or null when nothing matched. */
def getAndUpdateResource(parentId, resourceName, fields, criteria, Object... more) {
    inTransaction {
        def changed = withSql { sql -> update(sql, parentId, fields, key(resourceName) + (criteria ?: [:])) }
        changed ? getResource(parentId, resourceName) : null
    }
}

/** The counter's value, or defaultValue when there is no such counter. */
def getResourceCount(key, parentId, defaultValue) {
    getResourceField(parentId, key, 'counter', defaultValue)
}

def addToCounter(key, parentId, long delta) {
    inTransaction {
        withSql { sql ->
            def (clause, values) = where([name: key])
            if (sql.executeUpdate("UPDATE ${ident(parentId)} SET counter = counter + ?$clause".toString(), [delta] + values) == 0) {
                sql.executeInsert("INSERT INTO ${ident(parentId)} (name, counter) VALUES (?, ?)".toString(), [key, delta])
            }
            find(sql, parentId, key).counter
        }
    }
}

/** Adds one (or the first extra) to the counter, made at zero when missing; returns its value. */
def incrementResourceCounter(key, parentId, Object... by) {
    addToCounter(key, parentId, by ? by[0] as long : 1L)
}

/** Takes one from the counter, made at zero when missing; returns its value. */
def decrementResourceCounter(key, parentId) {
    addToCounter(key, parentId, -1L)
}

/** The resources of parentId whose destinationKey column equals the joinKey column of the relation rows whose sourceKey column is the first extra. */
def getJoinedResources(parentId, relationTableName, relationSourceKey, relationJoinKey, relationDestinationKey, Object... source) {
    withSql { sql ->
        rows(sql, ("SELECT p.* FROM ${ident(parentId)} p JOIN ${ident(relationTableName)} r" +
                " ON r.${ident(relationJoinKey)} = p.${ident(relationDestinationKey)} WHERE r.${ident(relationSourceKey)} = ?").toString(),
                [source ? source[0] : null])
    }
}

/** Runs the closure's calls in one transaction: committed when it returns, rolled back when it throws. */
def inTransaction(closure) {
    if (transaction.get() != null) return closure.call()
    withSql { sql ->
        transaction.set(sql)
        try {
            def result
            sql.withTransaction { result = closure.call() }
            result
        } finally {
            transaction.remove()
        }
    }
}
