package online.meldatro.app.vpn

/** Значение секрета в открытом виде и форма, в которой его нужно сохранить. */
data class SecretMigration(val plain: String?, val storeAs: String?)
