// Stand-in for the help desk's persistence exception.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
}
