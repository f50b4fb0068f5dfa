/*
 * The server's lifecycle as the screen shows it: the start button, its colour and the status
 * lines follow these four states.
 */
package unnamed

enum class ServerState { STOPPED, STARTING, RUNNING, STOPPING }
