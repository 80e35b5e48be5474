package unnamed;

public final class Assert
{
	/**
	 * Prints an assertion message and throws an exception if the given
	 * condition is false.
	 * @param b boolean condition that is expected to be true.
	 * @param errorCode identifying code for assertion message
	 */
	public static void check(boolean b, String errorCode) throws Exception
	{
		if (!b)
		{
			System.out.println("assert: " +errorCode);
			// Throwing a plain Exception lets callers' general catch blocks handle an assertion
			// like any other error.
			throw new Exception(errorCode);
		}
	}
}
