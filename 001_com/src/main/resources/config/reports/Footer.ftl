<p>${strings["footer.message"]}</p>
</body>
</html>
