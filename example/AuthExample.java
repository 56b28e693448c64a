import com.alnolia.gt.radius.client.GptwrAuthService;

/**
 * Prints the SDK version, then the result of auth(serverIP, port, secret, user, password, timeout)
 * for its six arguments. Run it against either client, as the README says.
 */
public class AuthExample {

	public static void main(String[] args) {
		System.out.println(GptwrAuthService.info());
		// Needs at least six arguments. With fewer it throws ArrayIndexOutOfBoundsException, and
		// any extra ones are ignored.
		System.out.println(GptwrAuthService.auth(args[0], args[1], args[2], args[3], args[4], args[5]));
	}
}
