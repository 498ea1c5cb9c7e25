console.log("dev");
