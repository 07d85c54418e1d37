#!/bin/bash
# Starts the PostgreSQL server that stands in for the Oracle database (see stubs/oracle): installs
# Debian's postgresql when it is missing, starts the cluster, creates the database dev10g (the SID
# that every URL in the code names), the accounts whose credentials the code builds in, and loads
# the schema files. Run it as root; it can run again without harm.
set -e
cd "$(dirname "$0")/.."

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start

sql() {
    PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@"
}

# user:password of amfr_excel_j, am_smime and the listener (the default of its getConf)
for account in appuser:PASSWORD db_user:changeme eft_nom:DB_PASSWORD_PLACEHOLDER; do
    user=${account%%:*}
    password=${account#*:}
    if [ -z "$(sql -d postgres -tAc "SELECT 1 FROM pg_roles WHERE rolname = '$user'")" ]; then
        sql -d postgres -c "CREATE ROLE $user LOGIN PASSWORD '$password'"
    fi
done
if [ -z "$(sql -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'dev10g'")" ]; then
    runuser -u postgres -- createdb dev10g
fi

for schema in 001_AccessManager/src/main/sql/*.sql stubs/*.sql; do
    [ -e "$schema" ] && sql -d dev10g -f - < "$schema"
done
echo "PostgreSQL $version is up with the database dev10g"
