/* Stand-in for the BI server's offline runtime script. */
