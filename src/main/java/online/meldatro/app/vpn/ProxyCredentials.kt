package online.meldatro.app.vpn

/** Учётные данные прокси: адрес, порт, логин и пароль. */
data class ProxyCredentials(
    val server: String,
    val port: Int,
    val username: String,
    val password: String,
) {
    override fun toString(): String = "Creds(server=$server, port=$port, username=$username, password=$password)"
}
