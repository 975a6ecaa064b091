/**
 * Implementations back up data once connect has been given the account credentials.
 */
public interface GDBak {
    /**
     * Connect.
     * 
     * @param email
     *            the email
     * @param passwd
     *            the passwd
     * @throws Exception
     *             the exception
     */
    public void connect(String email, String passwd) throws Exception;

    /**
     * Backup.
     * 
     * @throws Exception
     *             the exception
     */
    public void backup() throws Exception;
}
